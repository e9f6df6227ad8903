/*
 * The two steps a query supplies: build its request from the context, then handle each answered
 * row.
 */
package VelvaRix;

public interface QueryBuilder
{
	void buildRequest(QueryContext context) throws ServiceException;

	/**
	 * Called by the connection once for each row the service answers.
	 */
	void postProcess(ReportResponse response) throws ServiceException;
}
