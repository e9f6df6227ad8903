/*
 * Holds a parsed SELECT. After construction only the DISTINCT flag can change, through
 * setDistinct, which DistinctRemovalVisitor calls.
 */
package VelvaRix;

/**
 * A parsed SELECT: its columns, whether it is DISTINCT, its table and its WHERE criteria.
 */
public class SelectStatement
{
	private final ColumnList<SelectedColumn> columns;
	private final String tableName;
	private final ReportOptions criteria;
	private boolean distinct;

	public SelectStatement(boolean distinct, ColumnList<SelectedColumn> columns, String tableName, ReportOptions criteria)
	{
		this.distinct = distinct;
		this.columns = columns;
		this.tableName = tableName;
		this.criteria = criteria;
	}

	public ColumnList<SelectedColumn> getColumns()
	{
		// The live list, so changes to it change the statement.
		return columns;
	}

	public String getTableName()
	{
		return tableName;
	}

	/**
	 * A {@link Condition}, or null without a WHERE clause.
	 */
	public ReportOptions getCriteria()
	{
		return criteria;
	}

	public boolean isDistinct()
	{
		return distinct;
	}

	public void setDistinct(boolean distinct)
	{
		this.distinct = distinct;
	}

	public void accept(DistinctRemovalVisitor visitor) throws ServiceException
	{
		// Lets the visitor check this statement; its lookup errors propagate to the caller.
		visitor.visit(this);
	}
}
