/*
 * A WHERE clause as a singly linked chain of immutable comparisons; as a ReportOptions, the head
 * of the chain is what a SelectStatement holds as its criteria.
 */
package VelvaRix;

/**
 * One comparison of the WHERE clause; the next one it is joined to with AND, or null.
 */
public class Condition implements ReportOptions
{
	public final String column;
	public final ColumnOperator operator;
	/**
	 * An IN list is joined with commas.
	 */
	public final String value;
	public final Condition next;

	public Condition(String column, ColumnOperator operator, String value, Condition next)
	{
		this.column = column;
		this.operator = operator;
		this.value = value;
		this.next = next;
	}
}
