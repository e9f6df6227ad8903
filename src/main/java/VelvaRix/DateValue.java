/*
 * Wraps a LocalDate and gives its day, month and year as plain numbers.
 */
package VelvaRix;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

/**
 * A calendar date; a new one is today.
 */
public class DateValue
{
	private final LocalDate date;

	public DateValue()
	{
		this(LocalDate.now());
	}

	private DateValue(LocalDate date)
	{
		this.date = date;
	}

	public static DateValue parse(String text) throws ServiceException
	{
		try
		{
			// Null becomes empty text and surrounding spaces are trimmed; anything other than ISO
			// yyyy-MM-dd fails, and the message quotes the text as it was given.
			return new DateValue(LocalDate.parse(DriverUtils.defaultIfNull(text, "").trim()));
		}
		catch (DateTimeParseException e)
		{
			throw new ServiceException("500", "'" + text + "' is not a date of the form yyyy-MM-dd.");
		}
	}

	public int getDay()
	{
		return date.getDayOfMonth();
	}

	public int getMonth()
	{
		return date.getMonthValue();
	}

	public int getYear()
	{
		return date.getYear();
	}
}
