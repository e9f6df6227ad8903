/*
 * Returns a JVM system property, or the given default when it is unset.
 */
package VelvaRix;

public class SystemPropertyReader
{
	public static String read(String name, String defaultValue)
	{
		return System.getProperty(name, defaultValue);
	}
}
