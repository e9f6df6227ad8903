/*
 * STAND-IN, not the real service: a small replacement for the Microsoft Advertising (Bing Ads)
 * reporting and campaign management services, which are not rebuilt here. It answers, from its own
 * small data, the SOAP calls the driver sends: SubmitGenerateReport, PollGenerateReport (Pending on
 * a request's first poll, then Success with a download URL on itself, or Error for a report it
 * cannot make, such as a date range that ends before it starts), the report download (a zip
 * holding one CSV) and GetCampaignsByAccountId. Anything else is answered with a SOAP fault.
 *
 * Start it with: java stubs/BingAdsStandIn.java PORT   (it listens on localhost only)
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BingAdsStandIn
{
	/** Account id, account name, campaign id, campaign name, status, type, network, daily budget. */
	private static final String[][] CAMPAIGNS = {
		{"1001", "Contoso Outdoor", "11", "Winter Sale", "Active", "Search", "Microsoft sites and select traffic", "50.00"},
		{"1001", "Contoso Outdoor", "12", "Brand Terms", "Active", "Search", "Syndicated search partners", "20.00"},
		{"1001", "Contoso Outdoor", "13", "Shopping Feed", "Paused", "Shopping", "Microsoft sites and select traffic", "35.00"},
		{"1002", "Fabrikam Books", "21", "Spring Launch", "Active", "Search", "Microsoft sites and select traffic", "40.00"},
		{"1002", "Fabrikam Books", "22", "Retargeting", "Paused", "Audience", "Audience network", "15.00"}};
	private static final List<String> REPORT_COLUMNS = List.of("AccountId", "AccountName", "CampaignId", "CampaignName", "CampaignStatus", "Network", "Impressions", "Clicks", "Ctr", "Spend", "ImpressionSharePercent", "TimePeriod");
	private static final Map<String, Report> reports = new ConcurrentHashMap<>();
	private static final AtomicInteger lastId = new AtomicInteger();

	private static class Report
	{
		List<String> columns, accounts, campaigns;
		String aggregation;
		LocalDate start, end;
		int polls;
	}

	public static void main(String[] args) throws IOException
	{
		System.out.println("Bing Ads stand-in listening on http://localhost:" + start(Integer.parseInt(args[0])).getAddress().getPort());
	}

	/** Starts the stand-in on the port (0 takes a free one). */
	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", BingAdsStandIn::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();

			if (path.startsWith("/download/"))
			{
				send(exchange, 200, download(reports.get(path.substring("/download/".length()))));
				return;
			}

			Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes())).getDocumentElement();
			// Only the SOAPAction header is read; credentials in the SOAP header, such as
			// DeveloperToken, are never checked by this stub. The Bing Ads service rejects a
			// request without valid ones.
			String action = exchange.getRequestHeaders().getFirst("SOAPAction");
			String answer = switch (String.valueOf(action))
			{
				case "SubmitGenerateReport" -> submit(request);
				case "PollGenerateReport" -> poll(request, exchange.getLocalAddress().getPort());
				case "GetCampaignsByAccountId" -> campaigns(request);
				default -> throw new IllegalArgumentException("The action " + action + " is not served by this stand-in.");
			};
			send(exchange, 200, envelope(answer));
		}
		catch (Exception e)
		{
			send(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>" + escape(e.getMessage()) + "</faultstring></s:Fault>"));
		}
	}

	private static String submit(Element request)
	{
		Report report = new Report();
		// Only CampaignPerformanceReportColumn elements are read, so every request is treated as a
		// campaign performance report. The Bing Ads service accepts many report request types.
		report.columns = texts(request, "CampaignPerformanceReportColumn");
		report.aggregation = texts(request, "Aggregation").get(0);
		report.accounts = texts(request, "long");
		report.campaigns = texts(request, "CampaignId");

		for (String column : report.columns)
		{
			if (!REPORT_COLUMNS.contains(column))
				throw new IllegalArgumentException("Invalid column name " + column + " for CampaignPerformanceReport.");
		}

		if (report.accounts.isEmpty() && report.campaigns.isEmpty())
			report.accounts = texts(request, "CustomerAccountId");

		LocalDate today = LocalDate.now();
		LocalDate sunday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
		List<String> preset = texts(request, "PredefinedTime");

		if (preset.isEmpty())
		{
			report.start = date(find(request, "CustomDateRangeStart").get(0));
			report.end = date(find(request, "CustomDateRangeEnd").get(0));
		}
		else
		{
			LocalDate[] range = switch (preset.get(0))
			{
				case "Today" -> new LocalDate[] {today, today};
				case "Yesterday" -> new LocalDate[] {today.minusDays(1), today.minusDays(1)};
				case "LastSevenDays" -> new LocalDate[] {today.minusDays(7), today.minusDays(1)};
				case "ThisWeek" -> new LocalDate[] {sunday, today};
				case "LastWeek" -> new LocalDate[] {sunday.minusDays(7), sunday.minusDays(1)};
				case "ThisMonth" -> new LocalDate[] {today.withDayOfMonth(1), today};
				case "LastMonth" -> new LocalDate[] {today.minusMonths(1).withDayOfMonth(1), today.withDayOfMonth(1).minusDays(1)};
				case "ThisYear" -> new LocalDate[] {today.withDayOfYear(1), today};
				default -> throw new IllegalArgumentException("Invalid PredefinedTime " + preset.get(0) + ".");
			};
			report.start = range[0];
			report.end = range[1];
		}

		String id = Integer.toString(lastId.incrementAndGet());
		reports.put(id, report);

		return "<SubmitGenerateReportResponse xmlns=\"https://bingads.microsoft.com/Reporting/v13\"><ReportRequestId>" + id + "</ReportRequestId></SubmitGenerateReportResponse>";
	}

	private static String poll(Element request, int port)
	{
		String id = texts(request, "ReportRequestId").get(0);
		Report report = reports.get(id);

		if (report == null)
			throw new IllegalArgumentException("Unknown ReportRequestId " + id + ".");

		// A report is ready on its second poll here. The Bing Ads service stays Pending for as
		// long as generating takes.
		String status = report.end.isBefore(report.start) ? "Error" : report.polls++ == 0 ? "Pending" : "Success";
		String url = status.equals("Success") ? "<ReportDownloadUrl>http://localhost:" + port + "/download/" + id + "</ReportDownloadUrl>" : "<ReportDownloadUrl i:nil=\"true\"/>";

		return "<PollGenerateReportResponse xmlns=\"https://bingads.microsoft.com/Reporting/v13\"><ReportRequestStatus>" + url + "<Status>" + status + "</Status></ReportRequestStatus></PollGenerateReportResponse>";
	}

	/** One row per campaign in scope and time period, the metrics summed over the days of the range. */
	private static byte[] download(Report report) throws IOException
	{
		Map<String, long[]> totals = new LinkedHashMap<>();

		for (int c = 0; c < CAMPAIGNS.length; c++)
		{
			String[] campaign = CAMPAIGNS[c];
			long id = Long.parseLong(campaign[2]);

			if (!report.accounts.contains(campaign[0]) && !report.campaigns.contains(campaign[2]))
				continue;

			for (LocalDate day = report.start; !day.isAfter(report.end); day = day.plusDays(1))
			{
				String period = switch (report.aggregation)
				{
					case "Daily" -> day.toString();
					case "Weekly" -> day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString();
					case "Monthly" -> day.withDayOfMonth(1).toString();
					default -> "";
				};
				long impressions = 40 + (id * 31 + day.getDayOfYear() * 17) % 160;
				long clicks = impressions * (1 + (id + day.getDayOfMonth()) % 7) / 100;
				long[] total = totals.computeIfAbsent(c + "|" + period, key -> new long[4]);
				total[0] += impressions;
				total[1] += clicks;
				total[2] += clicks * 37;
				total[3] += 120;
			}
		}

		StringBuilder csv = new StringBuilder();
		// This CSV holds only the column row and data rows. Bing Ads downloads carry report header
		// rows and a footer unless the request excludes them.
		csvRow(csv, report.columns);

		for (Map.Entry<String, long[]> entry : totals.entrySet())
		{
			String[] campaign = CAMPAIGNS[Integer.parseInt(entry.getKey().split("\\|")[0])];
			long[] total = entry.getValue();
			List<String> values = new ArrayList<>();

			for (String column : report.columns)
			{
				values.add(switch (column)
				{
					case "AccountId" -> campaign[0];
					case "AccountName" -> campaign[1];
					case "CampaignId" -> campaign[2];
					case "CampaignName" -> campaign[3];
					case "CampaignStatus" -> campaign[4];
					case "Network" -> campaign[6];
					case "Impressions" -> Long.toString(total[0]);
					case "Clicks" -> Long.toString(total[1]);
					case "Ctr" -> String.format(Locale.ROOT, "%.2f%%", 100.0 * total[1] / total[0]);
					case "Spend" -> String.format(Locale.ROOT, "%.2f", total[2] / 100.0);
					case "ImpressionSharePercent" -> String.format(Locale.ROOT, "%.2f%%", 100.0 * total[0] / (total[0] + total[3]));
					default -> entry.getKey().split("\\|", -1)[1];
				});
			}

			csvRow(csv, values);
		}

		ByteArrayOutputStream zipped = new ByteArrayOutputStream();

		try (ZipOutputStream zip = new ZipOutputStream(zipped))
		{
			zip.putNextEntry(new ZipEntry("report.csv"));
			zip.write(csv.toString().getBytes(StandardCharsets.UTF_8));
		}

		return zipped.toByteArray();
	}

	private static String campaigns(Element request)
	{
		String account = texts(request, "AccountId").get(0);
		List<String> types = texts(request, "CampaignType");
		StringBuilder answer = new StringBuilder("<GetCampaignsByAccountIdResponse xmlns=\"https://bingads.microsoft.com/CampaignManagement/v13\"><Campaigns>");

		for (String[] campaign : CAMPAIGNS)
		{
			if (campaign[0].equals(account) && (types.isEmpty() || List.of(types.get(0).split("[ ,]+")).contains(campaign[5])))
			{
				// Only Id, Name, Status, CampaignType and DailyBudget are returned, where the Bing
				// Ads service returns many more campaign fields.
				answer.append("<Campaign><Id>").append(campaign[2]).append("</Id><Name>").append(escape(campaign[3])).append("</Name><Status>").append(campaign[4])
						.append("</Status><CampaignType>").append(campaign[5]).append("</CampaignType><DailyBudget>").append(campaign[7]).append("</DailyBudget></Campaign>");
			}
		}

		return answer.append("</Campaigns></GetCampaignsByAccountIdResponse>").toString();
	}

	/** The elements named so, with any prefix, below the element. */
	private static List<Element> find(Element root, String name)
	{
		List<Element> found = new ArrayList<>();
		NodeList all = root.getElementsByTagName("*");

		for (int i = 0; i < all.getLength(); i++)
		{
			if (all.item(i).getNodeName().equals(name) || all.item(i).getNodeName().endsWith(":" + name))
				found.add((Element) all.item(i));
		}

		return found;
	}

	private static List<String> texts(Element root, String name)
	{
		List<String> texts = new ArrayList<>();

		for (Element element : find(root, name))
			texts.add(element.getTextContent().trim());

		return texts;
	}

	private static LocalDate date(Element element)
	{
		return LocalDate.of(Integer.parseInt(texts(element, "Year").get(0)), Integer.parseInt(texts(element, "Month").get(0)), Integer.parseInt(texts(element, "Day").get(0)));
	}

	private static void csvRow(StringBuilder csv, List<String> values)
	{
		for (int i = 0; i < values.size(); i++)
			csv.append(i == 0 ? "\"" : ",\"").append(values.get(i).replace("\"", "\"\"")).append('"');

		csv.append("\r\n");
	}

	private static String envelope(String body)
	{
		return "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><s:Body>" + body + "</s:Body></s:Envelope>";
	}

	private static String escape(String text)
	{
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange exchange, int status, Object answer) throws IOException
	{
		byte[] bytes = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/zip" : "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);

		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
