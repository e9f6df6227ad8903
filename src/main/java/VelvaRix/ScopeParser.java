/*
 * Hands out one ReportScope per call to next and keeps its place in position, so the entries come
 * in text order.
 */
package VelvaRix;

/**
 * Reads the entries of the ReportScopes property, such as Accounts=1,2;Campaigns=10:1, one at a
 * time.
 */
public class ScopeParser
{
	private final String text;
	private char separator = ';';
	private int position = 0;

	public ScopeParser(String text)
	{
		this.text = text;
	}

	public void setSeparator(char separator)
	{
		this.separator = separator;
	}

	/**
	 * The next entry, or null at the end. An entry without '=' is an error.
	 */
	public ReportScope next() throws ServiceException
	{
		if (position >= text.length())
			return null;

		int end = text.indexOf(separator, position) < 0 ? text.length() : text.indexOf(separator, position);
		String entry = text.substring(position, end).trim();
		// Steps past the separator; after the last entry position reaches the length, so the next
		// call returns null.
		position = end + 1;

		if (entry.isEmpty())
			return next();

		if (entry.indexOf('=') < 0)
			throw ErrorFactory.create("500", "The report scope '{0}' has no '='.", entry);

		ReportScope scope = new ReportScope();
		// Split at the first '=' with both sides trimmed: "Campaigns = 10:1" gives Campaigns and
		// 10:1.
		scope.name = entry.substring(0, entry.indexOf('=')).trim();
		scope.value = entry.substring(entry.indexOf('=') + 1).trim();

		return scope;
	}
}
