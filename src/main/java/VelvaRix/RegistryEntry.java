/*
 * A schema table as EntryRegistry builds it: attributes come from the table element, and columns
 * are added afterwards in document order.
 */
package VelvaRix;

import java.util.Map;

/**
 * A table of the schema: its settings (soapAction, url, …) and its columns. Attribute names match
 * case-insensitively.
 */
public class RegistryEntry implements ReportType
{
	private final Map<String, String> attributes;
	/**
	 * Starts empty and is filled by EntryRegistry; callers get the live list.
	 */
	private final ColumnList<ColumnDefinition> columns = new ColumnList<ColumnDefinition>();

	public RegistryEntry(Map<String, String> attributes)
	{
		this.attributes = attributes;
	}

	@Override
	public String getName()
	{
		return attributes.get("name");
	}

	public String getAttribute(String name)
	{
		return attributes.get(name);
	}

	@Override
	public ColumnList<ColumnDefinition> getColumns()
	{
		return columns;
	}
}
