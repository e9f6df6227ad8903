/*
 * Made through its package-private constructor, as BingAdsConnection.prepare does. It parses the
 * SQL, and for a SELECT it looks up the table entry and runs the DISTINCT rewrite. Rewrite
 * failures are collected in errors instead of being thrown, so a query can go on after one.
 */
package VelvaRix;

import java.util.ArrayList;
import java.util.List;

/**
 * A query on a connection: its parsed statement and, for a SELECT, the table's schema entry. The
 * DISTINCT rewrite runs on each SELECT as it is parsed; its failures are kept in getErrors.
 */
public class QueryContext
{
	private final BingAdsConnection connection;
	private final SqlStatement statement;
	private final RegistryEntry entry;
	private final List<Exception> errors = new ArrayList<Exception>();

	QueryContext(BingAdsConnection connection, String sql) throws ServiceException
	{
		this.connection = connection;
		statement = new SqlStatement(sql);

		SelectStatement select = statement.getSelectStatement();

		if (select == null)
			entry = null;
		else
		{
			entry = XmlUtils.findReportType(connection, select.getTableName(), true);
			new UniqueColumnRemover(this, errors).rewrite(select);
		}
	}

	/**
	 * A setting of the table, such as soapAction or repeatElementXPath.
	 */
	public String getProperty(String name)
	{
		// entry is null unless the statement is a SELECT, so this and getColumns need a SELECT.
		return entry.getAttribute(name);
	}

	public BingAdsConnection getConnection()
	{
		return connection;
	}

	public SqlStatement getStatement()
	{
		return statement;
	}

	/**
	 * The table's entry, or null for a statement other than SELECT.
	 */
	RegistryEntry getEntry()
	{
		return entry;
	}

	public ColumnList<ColumnDefinition> getColumns()
	{
		return entry.getColumns();
	}

	/**
	 * The live list the rewrite adds to; nothing here clears it.
	 */
	public List<Exception> getErrors()
	{
		return errors;
	}
}
