/*
 * Walks a WHERE chain of Condition nodes and resolves each column against the report type's
 * columns. Each column is paired with its operator and value. Every condition goes into the
 * caller's list. The shared table keeps only one value per column, keyed case-insensitively.
 */
package VelvaRix;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Collects the values that the WHERE clause gives the columns of the report type's table.
 */
public class ValueCollector
{
	private ReportType reportType;
	private final Hashtable<String, ColumnValue> values = new Hashtable<String, ColumnValue>();

	public void setReportType(ReportType reportType)
	{
		this.reportType = reportType;
	}

	/**
	 * Adds each compared column's value to found, in the order of the clause, and to the values by
	 * lower-case column name. A column compared twice keeps its first value unless replace is set.
	 */
	public void collect(ReportOptions criteria, ArrayList<ColumnValue> found, boolean replace) throws ServiceException
	{
		// setReportType must be called first. criteria must be the Condition head of a parsed
		// WHERE; null, from a query without a WHERE, adds nothing.
		for (Condition condition = (Condition) criteria; condition != null; condition = condition.next)
		{
			ColumnDefinition column = reportType.getColumns().getByName(condition.column);
			ColumnValue value = new ColumnValue(column, condition.operator, condition.value);

			found.add(value);

			// Keys are lower-cased, so Name and NAME share one entry.
			if (replace || !values.containsKey(column.getName().toLowerCase()))
				values.put(column.getName().toLowerCase(), value);
		}
	}

	public Hashtable<String, ColumnValue> getValues()
	{
		return values;
	}
}
