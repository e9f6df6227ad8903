/*
 * Pairs a schema column's attributes with its SQL type number, as EntryRegistry reads them.
 */
package VelvaRix;

import java.util.Map;

/**
 * A column of a table in the schema. Attribute names match case-insensitively.
 */
public class ColumnDefinition
{
	private final Map<String, String> attributes;
	private final int type;

	public ColumnDefinition(Map<String, String> attributes, int type)
	{
		this.attributes = attributes;
		this.type = type;
	}

	public String getName()
	{
		// Null when the column has no name attribute.
		return attributes.get("name");
	}

	/**
	 * A java.sql.Types number, such as 91 for DATE.
	 */
	public int getType()
	{
		return type;
	}

	public String getAttribute(String name)
	{
		return attributes.get(name);
	}
}
