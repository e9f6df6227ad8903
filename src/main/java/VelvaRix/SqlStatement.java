/*
 * Parses one SQL string. The first word picks the statement kind. Only a SELECT is then matched
 * against a pattern and split into a DISTINCT flag, a select list, a table and a linked chain of
 * WHERE conditions. Other kinds keep just their text and type. Text that fits neither path throws
 * the ServiceException built by parseError.
 */
package VelvaRix;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A statement as parsed from its SQL text. Only a SELECT is parsed further:
 * SELECT [DISTINCT] * | col, col … FROM table [WHERE col = 'v' AND col IN ('a', 'b') …], where a
 * name may be bracketed.
 */
public class SqlStatement
{
	/**
	 * Groups: 1 is DISTINCT, 2 the select list, 3 the table and 4 the WHERE text. Group 4 ends
	 * before any trailing spaces and semicolon. The pattern is used with matches(), so the whole
	 * string must fit it.
	 */
	private static final Pattern SELECT = Pattern.compile("\\s*SELECT\\s+(DISTINCT\\s+)?(.+?)\\s+FROM\\s+(\\[[^\\]]+\\]|\\w+)(?:\\s+WHERE\\s+(.+?))?\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final String TEXT = "'(?:[^']|'')*'";
	/**
	 * One condition is a column, then either = with one quoted text or IN with a list of them. It
	 * ends with AND plus whitespace, or with the end of the input.
	 */
	private static final Pattern CONDITION = Pattern.compile("\\s*(\\[[^\\]]+\\]|\\w+)\\s*(?:=\\s*(" + TEXT + ")|IN\\s*\\(\\s*(" + TEXT + "(?:\\s*,\\s*" + TEXT + ")*)\\s*\\))\\s*(?:AND\\s+|$)", Pattern.CASE_INSENSITIVE);
	private static final Pattern QUOTED = Pattern.compile(TEXT);

	private final String sql;
	private final StatementType type;
	private final SelectStatement selectStatement;

	public SqlStatement(String sql) throws ServiceException
	{
		this.sql = sql;

		// An empty first word, or one outside StatementType such as WITH, fails valueOf below and
		// becomes a parse error. Lower case is accepted because the word is upper-cased first.
		String keyword = sql.trim().split("\\s+")[0].toUpperCase();
		Matcher select = SELECT.matcher(sql);

		try
		{
			type = StatementType.valueOf(keyword);
		}
		catch (IllegalArgumentException e)
		{
			throw parseError();
		}

		if (type != StatementType.SELECT)
			selectStatement = null;
		else if (!select.matches())
			throw parseError();
		else
		{
			ColumnList<SelectedColumn> columns = new ColumnList<SelectedColumn>();

			// The list is split at every comma. A bare * becomes a SummaryMarker; anything else
			// becomes a column with one pair of brackets removed.
			for (String name : select.group(2).split(","))
				columns.add(name.trim().equals("*") ? new SummaryMarker() : new SelectedColumn(unbracket(name)));

			Condition criteria = select.group(4) == null ? null : parseCondition(CONDITION.matcher(select.group(4)), 0);
			selectStatement = new SelectStatement(select.group(1) != null, columns, unbracket(select.group(3)), criteria);
		}
	}

	/**
	 * Parses the condition at from, then all after it by recursion, and returns the head of the
	 * chain. It returns null once from reaches the end. Each value loses its quotes and has
	 * doubled quotes undone. An IN list is joined with commas: IN ('Active', 'Paused') gives
	 * "Active,Paused".
	 */
	private Condition parseCondition(Matcher matcher, int from) throws ServiceException
	{
		if (from == matcher.regionEnd())
			return null;

		matcher.region(from, matcher.regionEnd());

		if (!matcher.lookingAt())
			throw parseError();

		String column = unbracket(matcher.group(1));
		boolean equals = matcher.group(2) != null;
		StringBuilder value = new StringBuilder();

		for (Matcher quoted = QUOTED.matcher(equals ? matcher.group(2) : matcher.group(3)); quoted.find(); )
		{
			String text = quoted.group();
			value.append(value.length() == 0 ? "" : ",").append(text.substring(1, text.length() - 1).replace("''", "'"));
		}

		return new Condition(column, equals ? ColumnOperator.EQUALS : ColumnOperator.IN, value.toString(), parseCondition(matcher, matcher.end()));
	}

	private ServiceException parseError()
	{
		return ErrorFactory.create("500", "Couldn't parse the SQL statement '{0}'.", sql);
	}

	private static String unbracket(String name)
	{
		name = name.trim();
		return name.startsWith("[") && name.endsWith("]") ? name.substring(1, name.length() - 1) : name;
	}

	public StatementType getType()
	{
		return type;
	}

	public String getSql()
	{
		return sql;
	}

	/**
	 * The SELECT's select list is read from the SELECT itself.
	 */
	public SelectStatement getSelectClause()
	{
		return selectStatement;
	}

	/**
	 * The parsed SELECT, or null for another kind of statement.
	 */
	public SelectStatement getSelectStatement()
	{
		return selectStatement;
	}
}
