/*
 * Reads schema.xml beside this class once, when the class is first used, into a case-insensitive
 * map of table name to RegistryEntry, with each table's columns in document order.
 */
package VelvaRix;

import java.io.InputStream;
import java.sql.Types;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * The tables of the schema resource schema.xml, loaded once and looked up by name in any case.
 */
public class EntryRegistry
{
	/**
	 * Loaded in the static initializer, so a failure surfaces as an ExceptionInInitializerError on
	 * first use.
	 */
	private static final Map<String, RegistryEntry> entries = load();

	public static RegistryEntry get(String name)
	{
		// The null check is needed because the case-insensitive TreeMap throws on a null key.
		return name == null ? null : entries.get(name);
	}

	private static Map<String, RegistryEntry> load()
	{
		Map<String, RegistryEntry> tables = new TreeMap<String, RegistryEntry>(String.CASE_INSENSITIVE_ORDER);

		try (InputStream in = EntryRegistry.class.getResourceAsStream("schema.xml"))
		{
			for (Element table : XmlUtils.select(XmlUtils.parse(in.readAllBytes()), "schema/table"))
			{
				RegistryEntry entry = new RegistryEntry(XmlUtils.attributes(table));

				for (Element column : XmlUtils.select(table, "column"))
					entry.getColumns().add(new ColumnDefinition(XmlUtils.attributes(column), Types.class.getField(column.getAttribute("type")).getInt(null)));

				// A repeated table name replaces the earlier entry.
				tables.put(entry.getName(), entry);
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("The schema resource cannot be read.", e);
		}

		return tables;
	}
}
