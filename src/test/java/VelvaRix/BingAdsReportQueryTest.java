/*
 * Starts one HTTP server on a free port for the whole class and points every connection at it.
 * Each test runs SQL through prepare and buildRequest, then reads rows and column names back from
 * the connection, or compares a ServiceException's full message. The expected rows follow from the
 * fixed campaign and report data that server answers with.
 */
package VelvaRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.BingAdsStandIn;

/**
 * Queries run as the README's example runs them, against the Bing Ads stand-in.
 */
public class BingAdsReportQueryTest
{
	/**
	 * Shared by all tests. It is started once before them and stopped once after.
	 */
	private static HttpServer standIn;

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		// Port 0 takes a free port; connect reads the actual port back from the server address.
		standIn = BingAdsStandIn.start(0);
	}

	@AfterClass
	public static void stopStandIn()
	{
		standIn.stop(0);
	}

	/**
	 * Defaults are AccountId 1001 and CustomerId 55. Each setting is split at its first =, so
	 * "ReportScopes=Accounts=1002" keeps "Accounts=1002" as the value. "CustomerId=" overrides the
	 * default with an empty value.
	 */
	private static BingAdsConnection connect(String... settings)
	{
		Properties properties = new Properties();
		properties.setProperty("ServiceHost", "http://localhost:" + standIn.getAddress().getPort());
		properties.setProperty("AccountId", "1001");
		properties.setProperty("CustomerId", "55");

		for (String setting : settings)
			properties.setProperty(setting.split("=", 2)[0], setting.split("=", 2)[1]);

		return new BingAdsConnection(properties);
	}

	/**
	 * Returns the connection because the results are read from it after buildRequest.
	 */
	private static BingAdsConnection run(String sql, String... settings) throws ServiceException
	{
		BingAdsConnection connection = connect(settings);
		new BingAdsReportQuery().buildRequest(connection.prepare(sql));
		return connection;
	}

	private static void assertFails(String message, String sql, String... settings)
	{
		try
		{
			run(sql, settings);
			// fail throws an AssertionError, which the catch below does not take, so a statement
			// that runs without error fails the test.
			fail("no error for " + sql);
		}
		catch (ServiceException e)
		{
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void reportRowsAreDownloadedAndRewritten() throws Exception
	{
		// Account 1002 has two campaigns and Daily spans two days, so 2 × 2 = 4 rows. They are
		// ordered by campaign, then day. Row 1 is therefore Spring Launch on 2026-11-02.
		BingAdsConnection connection = run("SELECT CampaignName, Ctr, Daily FROM CampaignPerformanceReport WHERE StartDate = '2026-11-01' AND EndDate = '2026-11-02'", "AccountId=1002");

		assertEquals(List.of("CampaignName", "Ctr", "Daily"), connection.getColumnNames());
		assertEquals(4, connection.getRows().size());
		assertEquals(List.of("Spring Launch", "2026-11-02"), List.of(connection.getRows().get(1).get(0), connection.getRows().get(1).get(2)));

		// The downloaded Ctr ends in %, so parsing it as a number passes only if the rows were
		// rewritten.
		for (List<String> row : connection.getRows())
			Double.parseDouble(row.get(1));
	}

	@Test
	public void allColumnsOfTheScopedAccounts() throws Exception
	{
		// Only account 1002 is in scope, giving one row per campaign of that account.
		BingAdsConnection connection = run("SELECT * FROM CampaignPerformanceReport", "SCOPEREQUIRED=true", "ReportScopes=Accounts=1002");
		List<String> names = connection.getColumnNames();

		assertEquals(2, connection.getRows().size());

		for (List<String> row : connection.getRows())
		{
			assertEquals("1002", row.get(names.indexOf("AccountId")));
			Double.parseDouble(row.get(names.indexOf("Ctr")));
		}
	}

	@Test
	public void reportRequestsThatCannotBeMade()
	{
		// DELETE parses as a statement kind but is refused when the request is built.
		assertFails("The SQL statement 'DELETE FROM Campaigns' is not supported.", "DELETE FROM Campaigns");
		assertFails("You cannot select multiple aggregations.", "SELECT CampaignName, Daily, Weekly FROM CampaignPerformanceReport");
		assertFails("Some attributes and impression share performance statistics columns are mutually exclusive when retrieving data from the [CampaignPerformanceReport] table. Attributes: [Network], Metrics: [ImpressionSharePercent]",
				"SELECT Network, ImpressionSharePercent FROM CampaignPerformanceReport");
		assertFails("Couldn't parse ReportScopes connection property. Make sure it is formatted as explained in its documentation.",
				"SELECT CampaignName FROM CampaignPerformanceReport", "SCOPEREQUIRED=true", "ReportScopes=Campaigns=10");
		// Accounts=1002 is accepted and Campaigns=10 is not, so the scope format depends on the
		// scope name. AdGroups parses but is not a scope this report offers.
		assertFails("CampaignPerformanceReport view doesn't support the AdGroups report scope(s).",
				"SELECT CampaignName FROM CampaignPerformanceReport", "SCOPEREQUIRED=true", "ReportScopes=AdGroups=1:2:3");
	}

	@Test
	public void reportsThatFailOrTimeOut()
	{
		// An end date before the start makes the report poll as Error.
		assertFails("BingAds server not responding. Please try selecting fewer columns in your query.",
				"SELECT CampaignName FROM CampaignPerformanceReport WHERE StartDate = '2026-11-05' AND EndDate = '2026-11-01'");
		assertFails("The request operation timed out. Try setting a higher Timeout in the connection.", "SELECT CampaignName FROM CampaignPerformanceReport", "Timeout=1");
	}

	@Test
	public void campaignsOfTheAccountInWhereOrElseOfTheConnection() throws Exception
	{
		// The WHERE value 1002 gives campaigns 21 and 22. Without it the connection's AccountId
		// 1001 applies, giving 11, 12 and 13.
		BingAdsConnection named = run("SELECT Id, Name, AccountId FROM Campaigns WHERE AccountId = '1002'");
		BingAdsConnection unnamed = run("SELECT Id FROM Campaigns");

		assertEquals(List.of(List.of("21", "Spring Launch", "1002"), List.of("22", "Retargeting", "1002")), named.getRows());
		assertEquals(List.of(List.of("11"), List.of("12"), List.of("13")), unnamed.getRows());
	}

	@Test
	public void requiredColumnWithoutValue()
	{
		// An empty CustomerId counts as no value.
		assertFails("A value for the following column/columns [CustomerId] is required to retrieve data from the [Campaigns] table", "SELECT Id FROM Campaigns", "CustomerId=");
	}

	@Test
	public void distinctIsRemovedOnlyForUniqueColumns() throws Exception
	{
		BingAdsConnection connection = connect();
		// Selecting Id, a unique column, drops DISTINCT during prepare.
		assertFalse(connection.prepare("SELECT DISTINCT Id, Name FROM Campaigns").getStatement().getSelectStatement().isDistinct());

		QueryContext statuses = connection.prepare("SELECT DISTINCT Status FROM Campaigns WHERE AccountId = '1001'");
		new BingAdsReportQuery().buildRequest(statuses);

		assertTrue(statuses.getStatement().getSelectStatement().isDistinct());
		// Account 1001's statuses are Active, Active and Paused, so DISTINCT leaves two rows.
		assertEquals(List.of(List.of("Active"), List.of("Paused")), connection.getRows());
	}

	@Test
	public void distinctRewriteFailureIsCollected() throws Exception
	{
		QueryContext context = connect().prepare("SELECT DISTINCT Bogus FROM Campaigns");

		// prepare does not throw for an unknown column under DISTINCT. It records the error in the
		// context and leaves DISTINCT set.
		assertEquals("The column [Bogus] does not exist.", context.getErrors().get(0).getMessage());
		assertTrue(context.getStatement().getSelectStatement().isDistinct());
	}
}
