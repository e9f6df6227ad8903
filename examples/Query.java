/*
 * Reads the SQL from the first argument and connection properties from the rest, prepares the
 * statement, lets a BingAdsReportQuery build its request, then prints the column names and each
 * kept row joined by " | ".
 */
import java.util.List;
import java.util.Properties;

import VelvaRix.BingAdsConnection;
import VelvaRix.BingAdsReportQuery;
import VelvaRix.QueryContext;
import VelvaRix.ServiceException;

/**
 * Runs one SQL statement on a connection made from Name=Value arguments and prints the rows:
 * java -cp target/classes examples/Query.java "SELECT ..." Name=Value ...
 */
public class Query
{
	public static void main(String[] args) throws Exception
	{
		Properties properties = new Properties();

		// Each argument after the SQL is split at its first '=', so a value may hold '=' itself:
		// A=b=c sets A to b=c.
		for (int i = 1; i < args.length; i++)
			properties.setProperty(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));

		BingAdsConnection connection = new BingAdsConnection(properties);

		try
		{
			QueryContext context = connection.prepare(args[0]);
			new BingAdsReportQuery().buildRequest(context);

			System.out.println(String.join(" | ", connection.getColumnNames()));

			for (List<String> row : connection.getRows())
				System.out.println(String.join(" | ", row.stream().map(String::valueOf).toList()));
		}
		catch (ServiceException e)
		{
			System.out.println(e.getMessage());
		}
	}
}
