/*
 * An ArrayList whose lookups cast each element to ColumnDefinition.
 */
package VelvaRix;

import java.util.ArrayList;

/**
 * The columns of a select list or of a table. The lookups by name and position serve a table's
 * columns, a list of ColumnDefinition.
 */
public class ColumnList<T> extends ArrayList<T>
{
	public ColumnDefinition getByName(String name) throws ServiceException
	{
		// The first column whose name matches ignoring case wins; a missing name throws a
		// ServiceException that names it.
		for (T column : this)
		{
			if (((ColumnDefinition) column).getName().equalsIgnoreCase(name))
				return (ColumnDefinition) column;
		}

		throw new ServiceException("500", "The column [" + name + "] does not exist.");
	}

	public ColumnDefinition[] getAll()
	{
		return toArray(new ColumnDefinition[0]);
	}

	public ColumnDefinition getAt(int index)
	{
		return (ColumnDefinition) get(index);
	}
}
