/*
 * An immutable triple of column, operator and value, as a WHERE clause sets them on one column of
 * the table.
 */
package VelvaRix;

/**
 * The value a WHERE clause gives a column of the table.
 */
public class ColumnValue
{
	private final ColumnDefinition column;
	private final ColumnOperator operator;
	private final String value;

	public ColumnValue(ColumnDefinition column, ColumnOperator operator, String value)
	{
		this.column = column;
		this.operator = operator;
		this.value = value;
	}

	public ColumnDefinition getColumn()
	{
		return column;
	}

	/**
	 * An IN list is joined with commas.
	 */
	public String getValue()
	{
		return value;
	}

	public ColumnOperator getOperator()
	{
		return operator;
	}
}
