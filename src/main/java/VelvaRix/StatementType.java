/*
 * The statement kinds SqlStatement accepts as a first word.
 */
package VelvaRix;

public enum StatementType
{
	SELECT, INSERT, UPDATE, DELETE
}
