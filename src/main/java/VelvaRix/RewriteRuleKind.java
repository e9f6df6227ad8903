/*
 * The kinds of rewrite rule; QueryRewriter.canApply checks for this one.
 */
package VelvaRix;

public enum RewriteRuleKind
{
	RemoveDistinctIfColumnUnique
}
