/*
 * Rewrite rule that walks each statement passing canApply with a DistinctRemovalVisitor. It
 * records any thrown exception in the shared errors list instead of rethrowing.
 */
package VelvaRix;

import java.util.List;

final class UniqueColumnRemover extends QueryRewriter {

	public UniqueColumnRemover(QueryContext context, List<Exception> exceptions) {
		super(RewriteRuleKind.RemoveDistinctIfColumnUnique, context, exceptions);
	}
	
	@Override
	protected void runOnRecord(SelectStatement record) {
		// Each statement gets its own visitor, so no visitor state carries over between records.
		DistinctRemovalVisitor visitor = new DistinctRemovalVisitor(context);
		try {
			record.accept(visitor);
		} catch (Exception e) {
			errors.add(e);
		}
	}

	@Override
	protected boolean accepts(SelectStatement record) {
		return canApply(record);
	}
}
