/*
 * Collects values and attributes into two trees, header and body, addressed by slash paths,
 * creating nodes on demand. toXml then writes an s:Envelope with each declared namespace, the
 * header and the body. Siblings keep the order they were created in. Setting a path again
 * overwrites its text or attribute.
 */
package VelvaRix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a SOAP envelope from paths such as A/B[2]/C@attr: B[2] is the third sibling named B, B
 * alone is B[0], and @attr sets an attribute. Prefixes such as v13: are part of the names.
 */
public class XmlRequestWriter
{
	private final Map<String, String> namespaces = new LinkedHashMap<String, String>();
	private final Node header = new Node("s:Header");
	private final Node body = new Node("s:Body");

	public XmlRequestWriter(BingAdsConnection connection)
	{
		// The s prefix is declared first, so it always leads the envelope's attributes.
		addNamespace("xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/");
	}

	/**
	 * Declares the namespace on the envelope; a name added twice is declared once.
	 */
	public void addNamespace(String name, String uri)
	{
		// Re-adding a name keeps its first position in the LinkedHashMap, and the later uri
		// replaces the earlier one.
		namespaces.put(name, uri);
	}

	public void setValue(String path, String value)
	{
		set(body, path, value);
	}

	void setHeader(String path, String value)
	{
		set(header, path, value);
	}

	private static void set(Node node, String path, String value)
	{
		// Everything after the first @ is the attribute name. A/a1:long@i:nil walks A, then
		// a1:long, and sets i:nil.
		int at = path.indexOf('@') < 0 ? path.length() : path.indexOf('@');

		for (String step : path.substring(0, at).split("/"))
		{
			// Empty steps from leading, trailing or doubled slashes are skipped. An empty path
			// therefore sets the header or body node itself.
			if (!step.isEmpty())
				node = node.child(step);
		}

		if (at < path.length())
			node.attributes.put(path.substring(at + 1), value);
		else
			node.text = value;
	}

	public String toXml()
	{
		// The header is always written, even when empty, as <s:Header></s:Header>.
		StringBuilder xml = new StringBuilder("<s:Envelope");

		for (Map.Entry<String, String> namespace : namespaces.entrySet())
			xml.append(' ').append(namespace.getKey()).append("=\"").append(escape(namespace.getValue())).append('"');

		xml.append('>');
		header.write(xml);
		body.write(xml);

		return xml.append("</s:Envelope>").toString();
	}

	private static String escape(String text)
	{
		// A null value writes nothing, so a node without text prints as an empty element.
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static class Node
	{
		final String name;
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
		final List<Node> children = new ArrayList<Node>();
		String text;

		Node(String name)
		{
			this.name = name;
		}

		/**
		 * The child that a step such as B or B[2] names, made with any sibling before it.
		 */
		Node child(String step)
		{
			int bracket = step.indexOf('[');
			String childName = bracket < 0 ? step : step.substring(0, bracket);
			// B[2] gives index 2 from the text between the brackets; text that is not a number
			// there throws NumberFormatException.
			int index = bracket < 0 ? 0 : Integer.parseInt(step.substring(bracket + 1, step.length() - 1));
			List<Node> named = new ArrayList<Node>();

			for (Node child : children)
			{
				if (child.name.equals(childName))
					named.add(child);
			}

			// Missing siblings are appended after all existing children. With children [A, B] and
			// step B[2], two new Bs follow B, in index order.
			while (named.size() <= index)
			{
				named.add(new Node(childName));
				children.add(named.get(named.size() - 1));
			}

			return named.get(index);
		}

		void write(StringBuilder xml)
		{
			xml.append('<').append(name);

			for (Map.Entry<String, String> attribute : attributes.entrySet())
				xml.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');

			xml.append('>').append(escape(text));

			for (Node child : children)
				child.write(xml);

			xml.append("</").append(name).append('>');
		}
	}
}
