/*
 * Process-wide name and value settings kept in one static map, so every instance shares them.
 */
package VelvaRix;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings that hold for the whole process.
 */
public class GlobalSettings
{
	private static final Map<String, String> values = new ConcurrentHashMap<String, String>();

	/**
	 * Takes a setting written as Name=Value.
	 */
	public void set(String setting)
	{
		int equals = setting.indexOf('=');
		// Split at the first '=' with both sides trimmed: "a = b=c" gives a and b=c.
		values.put(setting.substring(0, equals).trim(), setting.substring(equals + 1).trim());
	}

	public static String get(String name)
	{
		return values.get(name);
	}
}
