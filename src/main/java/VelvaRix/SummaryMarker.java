/*
 * SqlStatement adds one of these for each * in a select list.
 */
package VelvaRix;

/**
 * The * of a select list: it stands for every column of the table.
 */
public class SummaryMarker extends SelectedColumn
{
	public SummaryMarker()
	{
		super("*");
	}
}
