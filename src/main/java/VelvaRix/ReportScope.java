/*
 * One name and value pair as ScopeParser reads it.
 */
package VelvaRix;

/**
 * One entry of ReportScopes, such as Accounts=1,2: name "Accounts", value "1,2".
 */
public class ReportScope
{
	public String name;
	public String value;
}
