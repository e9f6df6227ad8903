/*
 * Small static helpers for text, numbers, booleans, dates and ReportResponse copying used across
 * the driver. Several of them map null or unreadable input to a given default instead of throwing.
 */
package VelvaRix;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.regex.Pattern;

public class DriverUtils
{
	public static boolean toBoolean(String text, boolean defaultValue)
	{
		// Text is trimmed, then only true in any case gives true: " TRUE " is true and "yes" is
		// false; null or empty text gives the default.
		return isEmpty(text) ? defaultValue : Boolean.parseBoolean(text.trim());
	}

	public static String replace(String text, String find, String replacement)
	{
		// Literal replacement of every occurrence, with no regular expression.
		return text.replace(find, replacement);
	}

	public static boolean isEmpty(String text)
	{
		return text == null || text.isEmpty();
	}

	public static boolean equalsIgnoreCase(String a, String b)
	{
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static void waitFor(Object lock, long milliseconds) throws ServiceException
	{
		synchronized (lock)
		{
			try
			{
				// Returns after at most milliseconds, or earlier on notify; 0 waits until
				// notified. On interrupt the flag is set again so callers can still see it.
				lock.wait(milliseconds);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new ServiceException("500", "The request was interrupted.");
			}
		}
	}

	/**
	 * Copies every value and list of from into to; a value that to already holds is replaced only
	 * when overwrite is set.
	 */
	public static void copyParams(ReportResponse from, ReportResponse to, boolean overwrite)
	{
		for (Map.Entry<String, String> value : from.values.entrySet())
		{
			if (overwrite || !to.values.containsKey(value.getKey()))
				to.values.put(value.getKey(), value.getValue());
		}

		for (Map.Entry<String, ArrayList<String>> list : from.lists.entrySet())
		{
			if (overwrite || !to.lists.containsKey(list.getKey()))
				to.lists.put(list.getKey(), new ArrayList<String>(list.getValue()));
		}
	}

	/**
	 * Splits on the separator text itself, keeping empty items: "1,,3" gives three.
	 */
	public static String[] split(String text, String separator)
	{
		// The separator is quoted so characters such as . or | match literally, and the -1 limit
		// keeps trailing empty items; empty text gives one empty item.
		return text.split(Pattern.quote(separator), -1);
	}

	public static boolean containsText(String text, String find, boolean ignoreCase)
	{
		return ignoreCase ? text.toLowerCase().contains(find.toLowerCase()) : text.contains(find);
	}

	public static int parseInt(String text, int defaultValue)
	{
		try
		{
			// Null throws NullPointerException and bad text NumberFormatException, both caught as
			// RuntimeException: null or "x" gives defaultValue, " 42 " gives 42.
			return Integer.parseInt(text.trim());
		}
		catch (RuntimeException e)
		{
			return defaultValue;
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public static void sort(ArrayList list, Comparator comparator)
	{
		list.sort(comparator);
	}

	public static String defaultIfNull(String text, String defaultValue)
	{
		return text == null ? defaultValue : text;
	}

	/**
	 * Adds [index] to the last element of the path, before any @attribute: "A/B@x" gives "A/B[0]@x".
	 */
	public static String insertIndex(String path, String index)
	{
		// Without '@' the index goes at the end, so "A/B" with 2 gives "A/B[2]"; only the first
		// '@' counts.
		int at = path.indexOf('@') < 0 ? path.length() : path.indexOf('@');
		return path.substring(0, at) + "[" + index + "]" + path.substring(at);
	}

	public static String toText(int number)
	{
		return Integer.toString(number);
	}

	/**
	 * The date of yyyy-MM-dd text, or defaultValue when the text is no such date.
	 */
	public static DateValue parseDate(String text, DateValue defaultValue)
	{
		try
		{
			return DateValue.parse(text);
		}
		catch (ServiceException e)
		{
			return defaultValue;
		}
	}
}
