/*
 * Something that can name its report.
 */
package VelvaRix;

public interface QueryDescriptor
{
	String getReportName();
}
