/*
 * Holds the state that a concrete query fills in initialize and then uses to write and send SOAP
 * requests. initialize must run first: from the QueryContext it takes the statement and
 * connection, makes a fresh XmlRequestWriter and request params, and for a SELECT takes the
 * table's columns and service URL. configureService declares the namespaces and writes the header
 * through writeSoapHeader, which reads accountIds, a field initialize leaves unset. sendRequest
 * posts a built envelope and turns each repeated answer element into a ReportResponse.
 */
package VelvaRix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * What a query on a Bing Ads table starts from: the statement, the table and the connection's
 * settings, and the SOAP request it writes and sends.
 */
public abstract class AbstractReportQuery
{
	protected SqlStatement statement;
	protected ValueCollector valueCollector;
	protected BingAdsConnection connection;
	/**
	 * The same object as connection; sendRequest builds its SoapRequest from it, so the Timeout
	 * property applies to every post.
	 */
	protected BingAdsConnection settings;
	protected String tableName;
	/**
	 * Maps the lowercase table name to its service URL.
	 */
	protected HashMap<String, String> serviceUrls = new HashMap<String, String>();
	protected ColumnList<ColumnDefinition> columns;
	protected XmlRequestWriter writer;
	protected ReportResponse requestParams;
	/**
	 * Not set by initialize; writeSoapHeader reads its first entry, so it must hold at least one
	 * id before the header is written.
	 */
	protected String[] accountIds;
	protected String customerId;
	/**
	 * The raw ReportScopes property text, null when unset.
	 */
	protected String reportScopes;
	protected RegistryEntry viewDefinition;

	protected void initialize(QueryContext context)
	{
		statement = context.getStatement();
		connection = context.getConnection();
		settings = connection;
		valueCollector = new ValueCollector();
		writer = new XmlRequestWriter(connection);
		requestParams = connection.createParams();
		customerId = connection.getProperty("CustomerId");
		reportScopes = connection.getProperty("ReportScopes");
		viewDefinition = context.getEntry();

		// Only a SELECT names a table. ServiceHost replaces the scheme and host of its URL.
		if (viewDefinition != null)
		{
			String url = viewDefinition.getAttribute("url");
			String host = connection.getProperty("ServiceHost");

			tableName = viewDefinition.getName();
			columns = viewDefinition.getColumns();
			// The pattern takes only the scheme and host up to the first slash after them, so the
			// path of the schema URL stays; an empty or missing ServiceHost keeps the URL
			// unchanged.
			serviceUrls.put(tableName.toLowerCase(), DriverUtils.isEmpty(host) ? url : url.replaceFirst("^https?://[^/]+", host));
		}
	}

	/**
	 * The AccountId connection property, split at commas.
	 */
	protected String[] resolveAccountIds()
	{
		// With no AccountId the empty text splits to one empty id, never to an empty array; "1,2"
		// gives two ids.
		return DriverUtils.split(DriverUtils.defaultIfNull(connection.getProperty("AccountId"), ""), ",");
	}

	/**
	 * The values under accountid0, accountid1, … up to the first one missing.
	 */
	protected String[] extractAccountIds(Hashtable<String, ColumnValue> values)
	{
		List<String> ids = new ArrayList<String>();

		// Stops at the first gap: with only accountid0 and accountid2 present, one id is returned;
		// without accountid0 the array is empty.
		for (int i = 0; values.containsKey("accountid" + i); i++)
			ids.add(values.get("accountid" + i).getValue());

		return ids.toArray(new String[0]);
	}

	/**
	 * Header elements are in the envelope's default namespace, or else under the v13 prefix.
	 */
	protected void writeSoapHeader(boolean defaultNamespace)
	{
		String prefix = defaultNamespace ? "" : "v13:";

		writer.setHeader(prefix + "AuthenticationToken", connection.getProperty("OAuthAccessToken"));
		// Only the first account id goes in the header.
		writer.setHeader(prefix + "CustomerAccountId", accountIds[0]);
		writer.setHeader(prefix + "CustomerId", customerId);
		writer.setHeader(prefix + "DeveloperToken", connection.getProperty("DeveloperToken"));
	}

	/**
	 * Binds v13 to the namespace of the named service (such as CampaignManagement), a1 to the
	 * serialization arrays when asked, and writes the header.
	 */
	protected void configureService(String service, boolean hasArrayRequired)
	{
		writer.addNamespace("xmlns:i", "http://www.w3.org/2001/XMLSchema-instance");
		writer.addNamespace("xmlns:v13", "https://bingads.microsoft.com/" + service + "/v13");

		if (hasArrayRequired)
			writer.addNamespace("xmlns:a1", "http://schemas.microsoft.com/2003/10/Serialization/Arrays");

		writeSoapHeader(false);
	}

	/**
	 * Posts the envelope and answers one response per element at repeatElementXPath, holding its
	 * child elements by name. When required is set, an answer without such an element is an error.
	 */
	protected ReportResponse[] sendRequest(String url, String repeatElementXPath, String xml, String soapAction, boolean required) throws ServiceException
	{
		// A SOAP fault in the answer is thrown by post before any element is selected.
		List<Element> elements = XmlUtils.select(new SoapRequest(settings).post(url, soapAction, xml), repeatElementXPath);

		if (required && elements.isEmpty())
			throw ErrorFactory.create("500", "The answer to {0} holds no {1}.", soapAction, repeatElementXPath);

		ReportResponse[] responses = new ReportResponse[elements.size()];

		for (int i = 0; i < responses.length; i++)
		{
			// Non-element children such as whitespace text are skipped, a nested element
			// contributes all its descendant text as one value, and a later child of the same name
			// replaces an earlier one.
			responses[i] = connection.createParams();

			for (Node child = elements.get(i).getFirstChild(); child != null; child = child.getNextSibling())
			{
				if (child instanceof Element)
					responses[i].put(child.getNodeName(), child.getTextContent());
			}
		}

		return responses;
	}
}
