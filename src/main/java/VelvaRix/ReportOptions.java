package VelvaRix;

/**
 * The criteria of a SELECT. The WHERE clause parses to a {@link Condition}.
 */
public interface ReportOptions
{
}
