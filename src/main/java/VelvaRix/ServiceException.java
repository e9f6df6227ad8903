/*
 * A checked exception whose message is the text shown to the user.
 */
package VelvaRix;

/**
 * A failure of a query that the caller is meant to show: a bad statement, a missing value or an
 * error answered by the service. No caller reads the code (such as "500"), so only the message is
 * kept.
 */
public class ServiceException extends Exception
{
	public ServiceException(String code, String message)
	{
		super(message);
	}
}
