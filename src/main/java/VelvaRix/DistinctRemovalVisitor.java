/*
 * Called through SelectStatement.accept with the query's context, whose table columns it looks up.
 */
package VelvaRix;

/**
 * Clears DISTINCT from a SELECT when a selected column, or one that * stands for, is a key
 * (OTHER:ISKEY) of the table, since its rows are then distinct already.
 */
public class DistinctRemovalVisitor
{
	private final QueryContext context;

	public DistinctRemovalVisitor(QueryContext context)
	{
		this.context = context;
	}

	/**
	 * A column that the table does not have is an error.
	 */
	public void visit(SelectStatement statement) throws ServiceException
	{
		// Any one key column is enough; OTHER:ISKEY counts only when it reads true, and a missing
		// attribute counts as false.
		boolean unique = false;

		for (SelectedColumn selected : statement.getColumns())
		{
			// A lookup failure throws before setDistinct, so the statement is left as it was.
			ColumnDefinition[] columns = selected instanceof SummaryMarker ? context.getColumns().getAll() : new ColumnDefinition[] {context.getColumns().getByName(selected.getName())};

			for (ColumnDefinition column : columns)
				unique |= DriverUtils.toBoolean(column.getAttribute("OTHER:ISKEY"), false);
		}

		if (unique)
			statement.setDistinct(false);
	}
}
