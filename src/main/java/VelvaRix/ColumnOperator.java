/*
 * The comparisons a WHERE condition can hold: one value or a list.
 */
package VelvaRix;

public enum ColumnOperator
{
	EQUALS, IN
}
