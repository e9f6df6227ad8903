/*
 * Helpers shared by the request and answer code: a registry lookup by table name and a
 * case-insensitive WHERE value lookup. It also gives access to the connection's value cache and
 * has DOM helpers. These parse an answer and walk it by exact, prefixed element names.
 */
package VelvaRix;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlUtils
{
	/**
	 * The table's entry; an unknown table is an error when required is set, else null.
	 */
	public static RegistryEntry findReportType(BingAdsConnection connection, String tableName, boolean required) throws ServiceException
	{
		RegistryEntry entry = EntryRegistry.get(tableName);

		if (entry == null && required)
			throw ErrorFactory.create("500", "The table [{0}] does not exist.", tableName);

		return entry;
	}

	/**
	 * The value compared with the column in the WHERE clause, or null.
	 */
	public static String getConditionValue(Condition condition, String columnName)
	{
		// The first condition on the column wins. For an IN condition the result is the
		// comma-joined list, such as "Active,Paused".
		for (Condition c = condition; c != null; c = c.next)
		{
			if (c.column.equalsIgnoreCase(columnName))
				return c.value;
		}

		return null;
	}

	public static Map<String, String[]> getCache(BingAdsConnection connection)
	{
		// Returns the connection's own map, so putValues writes into the connection's cache.
		return connection.cache;
	}

	public static void putValues(Map<String, String[]> cache, String name, String[] values)
	{
		cache.put(name, values);
	}

	/**
	 * Parses without namespaces, so prefixed names such as s:Envelope are matched as written.
	 */
	static Document parse(byte[] xml) throws ServiceException
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		}
		catch (Exception e)
		{
			// Any parser or setup failure becomes a ServiceException with code "500" and the
			// parser's message.
			throw new ServiceException("500", "The answer is not XML: " + e.getMessage());
		}
	}

	/**
	 * The elements at a path such as /s:Envelope/s:Body/A/B/ below the node: every B of every A.
	 */
	static List<Element> select(Node node, String path)
	{
		List<Element> found = new ArrayList<Element>();
		// Splits off the first step after leading slashes. From a Document, /s:Envelope/s:Body/A
		// first matches s:Envelope, then recurses with s:Body/A.
		String[] steps = path.replaceFirst("^/+", "").split("/", 2);

		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element && child.getNodeName().equals(steps[0]))
			{
				// A trailing slash leaves an empty rest, so the matching elements themselves are
				// returned. Results come in document order.
				if (steps.length == 1 || steps[1].isEmpty())
					found.add((Element) child);
				else
					found.addAll(select(child, steps[1]));
			}
		}

		return found;
	}

	static Map<String, String> attributes(Element element)
	{
		// Case-insensitive keys let callers look up names in any case. Two attributes differing
		// only in case keep the later value.
		Map<String, String> attributes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		NamedNodeMap all = element.getAttributes();

		for (int i = 0; i < all.getLength(); i++)
			attributes.put(all.item(i).getNodeName(), all.item(i).getNodeValue());

		return attributes;
	}
}
