/*
 * A column named in a select list, kept by name as written.
 */
package VelvaRix;

public class SelectedColumn
{
	private final String name;

	public SelectedColumn(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
