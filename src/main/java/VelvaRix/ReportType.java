/*
 * Implemented by RegistryEntry for each schema table.
 */
package VelvaRix;

/**
 * What a table is reported as: its name and its columns.
 */
public interface ReportType
{
	String getName();

	ColumnList<ColumnDefinition> getColumns();
}
