/*
 * Builds a ServiceException from a message pattern.
 */
package VelvaRix;

public class ErrorFactory
{
	/**
	 * Fills {0}, {1}… with the arguments. Quotes in the pattern stay as they are.
	 */
	public static ServiceException create(String code, String pattern, Object... args)
	{
		for (int i = 0; i < args.length; i++)
			pattern = DriverUtils.replace(pattern, "{" + i + "}", String.valueOf(args[i]));

		return new ServiceException(code, pattern);
	}
}
