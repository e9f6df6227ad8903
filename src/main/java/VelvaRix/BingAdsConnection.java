/*
 * Keeps the case-insensitive connection properties and the state of the current query: prepare
 * parses a statement into a QueryContext and clears the kept rows. execute fetches the answer,
 * either a zipped CSV report or a SOAP answer, turns each record into a row of strings and hands
 * it to the builder's postProcess through a fresh ReportResponse held in current. commitRow,
 * called while that response is current, projects it onto the selected columns and appends it to
 * rows. getColumnNames and getRows then give the header and the result in matching order.
 */
package VelvaRix;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;

/**
 * A connection to the Bing Ads services, built from its properties: AccountId, CustomerId,
 * DeveloperToken, OAuthAccessToken, ReportScopes, Timeout, SCOPEREQUIRED, and ServiceHost, which
 * points the services' URLs at another host such as http://localhost:8089. It runs the requests
 * that a query builds and keeps the rows that the query commits.
 */
public class BingAdsConnection
{
	/**
	 * Case-insensitive, so getProperty("timeout") finds a Timeout property.
	 */
	private final Map<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	final Map<String, String[]> cache = new Hashtable<String, String[]>();
	private final List<List<String>> rows = new ArrayList<List<String>>();
	private QueryContext context;
	/**
	 * The response last handed to postProcess; commitRow reads its row and values.
	 */
	private ReportResponse current;

	public BingAdsConnection(Properties properties)
	{
		for (String name : properties.stringPropertyNames())
			this.properties.put(name, properties.getProperty(name));
	}

	public String getProperty(String name)
	{
		return properties.get(name);
	}

	public int getInt(String name, int defaultValue)
	{
		return DriverUtils.parseInt(getProperty(name), defaultValue);
	}

	/**
	 * Parses the SQL of the next query on this connection, which drops the rows of the last one.
	 */
	public QueryContext prepare(String sql) throws ServiceException
	{
		// If the statement fails to parse, this throws before the clear, so the previous context
		// and rows stay.
		context = new QueryContext(this, sql);
		rows.clear();

		return context;
	}

	public ReportResponse createParams()
	{
		return new ReportResponse();
	}

	/**
	 * With download set, fetches the zipped CSV report at url; otherwise posts postData to url and
	 * reads a row from each element at repeatElementXPath, its values at the internalnames# paths
	 * and named by columnnames#. Each row goes to postProcess.
	 */
	public void execute(SoapRequest request, ReportResponse params, QueryBuilder builder) throws ServiceException
	{
		HashMap<String, Integer> indexes = new HashMap<String, Integer>();

		// Only true, in any case, selects the download path; a missing value reads the SOAP
		// answer.
		if (DriverUtils.toBoolean(params.get("download"), false))
		{
			// request.get fetches url without a body, and only the first entry of the zip is read.
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(request.get(params.get("url")))))
			{
				if (zip.getNextEntry() == null)
					throw new ServiceException("500", "The report download holds no file.");

				BufferedReader reader = new BufferedReader(new InputStreamReader(zip, StandardCharsets.UTF_8));
				// The byte order mark is removed so the first column name matches; names map to
				// their position in lower case, and a repeated name keeps its last position.
				Vector<String> header = parseCsv(DriverUtils.defaultIfNull(reader.readLine(), "").replace("\uFEFF", ""));

				for (int i = 0; i < header.size(); i++)
					indexes.put(header.get(i).toLowerCase(), i);

				for (String line = reader.readLine(); line != null; line = reader.readLine())
				{
					// Blank lines, such as a trailing one, give no row.
					if (!line.isEmpty())
						process(params, indexes, parseCsv(line), builder);
				}
			}
			catch (IOException e)
			{
				throw new ServiceException("500", "The report download could not be read: " + e.getMessage());
			}
		}
		else
		{
			String repeat = params.get("repeatElementXPath");
			// The two lists must align: the value read at the i-th path is the column named i-th.
			List<String> paths = params.getList("internalnames#");
			List<String> names = params.getList("columnnames#");

			for (int i = 0; i < names.size(); i++)
				indexes.put(names.get(i).toLowerCase(), i);

			for (Element element : XmlUtils.select(request.post(params.get("url"), params.get("soapAction"), params.get("postData")), repeat))
			{
				Vector<String> row = new Vector<String>();

				for (String path : paths)
				{
					// Each path must start with the repeat path, whose length is cut off to make
					// it relative to the element: with repeat a/b, the path a/b/c becomes /c. A
					// missing element gives null.
					List<Element> value = XmlUtils.select(element, path.substring(repeat.length()));
					row.add(value.isEmpty() ? null : value.get(0).getTextContent());
				}

				process(params, indexes, row, builder);
			}
		}
	}

	/**
	 * The index map is shared by every row, so what postProcess adds to it holds for later rows.
	 */
	private void process(ReportResponse params, HashMap<String, Integer> indexes, Vector<String> row, QueryBuilder builder) throws ServiceException
	{
		current = createParams();
		// Each row gets its own copy of the request values and lists, so what postProcess puts on
		// one row's response does not reach the next.
		DriverUtils.copyParams(params, current, true);
		current.columnIndexes = indexes;
		current.row = row;
		builder.postProcess(current);
	}

	/**
	 * Splits one CSV line at commas outside quotes; inside quotes a doubled quote gives one quote,
	 * so a,"b,""c""",d gives a, b,"c" and d. Quotes are dropped wherever they stand, and a
	 * trailing comma gives a final empty field.
	 */
	private static Vector<String> parseCsv(String line)
	{
		Vector<String> fields = new Vector<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;

		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);

			if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"')
				field.append(line.charAt(++i));
			else if (c == '"')
				quoted = !quoted;
			else if (c == ',' && !quoted)
			{
				fields.add(field.toString());
				field.setLength(0);
			}
			else
				field.append(c);
		}

		fields.add(field.toString());

		return fields;
	}

	/**
	 * Keeps the row being post-processed as the selected columns: each from the row where the
	 * index map has it, else from the values put on the response. While the statement is DISTINCT,
	 * a row equal to one already kept is dropped.
	 */
	public void commitRow() throws ServiceException
	{
		List<String> row = new ArrayList<String>();

		for (ColumnDefinition column : resultColumns())
		{
			// Looked up in lower case to match how the index map is built; the fallback
			// current.get uses the schema's column name as written, case-sensitively.
			Integer index = current.getColumnIndexes().get(column.getName().toLowerCase());
			row.add(index == null ? current.get(column.getName()) : current.getRow().get(index));
		}

		// The duplicate check compares whole rows with List.equals against every kept row.
		if (!context.getStatement().getSelectStatement().isDistinct() || !rows.contains(row))
			rows.add(row);
	}

	private List<ColumnDefinition> resultColumns() throws ServiceException
	{
		List<ColumnDefinition> result = new ArrayList<ColumnDefinition>();

		for (SelectedColumn column : context.getStatement().getSelectStatement().getColumns())
		{
			// A SummaryMarker expands to all the table's columns in schema order; any other name
			// must be a table column, or getByName throws.
			if (column instanceof SummaryMarker)
				result.addAll(context.getColumns());
			else
				result.add(context.getColumns().getByName(column.getName()));
		}

		return result;
	}

	public List<String> getColumnNames() throws ServiceException
	{
		List<String> names = new ArrayList<String>();

		// Same order as commitRow uses, so the header lines up with each row.
		for (ColumnDefinition column : resultColumns())
			names.add(column.getName());

		return names;
	}

	public List<List<String>> getRows()
	{
		// The live list, which the next prepare clears.
		return rows;
	}
}
