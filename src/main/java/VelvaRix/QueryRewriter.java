/*
 * A subclass decides in accepts whether the rule applies and does the work in runOnRecord; rewrite
 * calls them in that order.
 */
package VelvaRix;

import java.util.List;

/**
 * A rule that rewrites a parsed SELECT. Its failures are added to errors.
 */
public abstract class QueryRewriter
{
	private final RewriteRuleKind kind;
	protected final QueryContext context;
	/**
	 * Shared with the caller, so failures reach whoever passed the list in, such as QueryContext.
	 */
	protected final List<Exception> errors;

	public QueryRewriter(RewriteRuleKind kind, QueryContext context, List<Exception> errors)
	{
		this.kind = kind;
		this.context = context;
		this.errors = errors;
	}

	protected abstract void runOnRecord(SelectStatement record);

	protected abstract boolean accepts(SelectStatement record);

	/**
	 * A rule that removes DISTINCT applies to a DISTINCT statement only.
	 */
	protected boolean canApply(SelectStatement record)
	{
		// A rule of any kind other than RemoveDistinctIfColumnUnique applies to every statement.
		return kind != RewriteRuleKind.RemoveDistinctIfColumnUnique || record.isDistinct();
	}

	public void rewrite(SelectStatement record)
	{
		if (accepts(record))
			runOnRecord(record);
	}
}
