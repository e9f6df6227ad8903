/*
 * A bag of named strings, used both as request parameters and as one answered record.
 */
package VelvaRix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Named values of a request or of one answered element. A name ending in '#' collects a list. A
 * response handed to postProcess also holds the row and the map of lower-case column name to its
 * index in the row.
 */
public class ReportResponse
{
	final HashMap<String, String> values = new HashMap<String, String>();
	final HashMap<String, ArrayList<String>> lists = new HashMap<String, ArrayList<String>>();
	HashMap<String, Integer> columnIndexes = new HashMap<String, Integer>();
	Vector<String> row = new Vector<String>();

	public void put(String name, String value)
	{
		// put("a#", "x") twice gives the list a# with two items, while two puts under "a" keep
		// only the last value.
		if (name.endsWith("#"))
			getList(name).add(value);
		else
			values.put(name, value);
	}

	public String get(String name)
	{
		// Reads single values only; a list name gives null here.
		return values.get(name);
	}

	public List<String> getList(String name)
	{
		// Asking creates and stores an empty list, so a later put under the same name appends to
		// it.
		return lists.computeIfAbsent(name, key -> new ArrayList<String>());
	}

	public HashMap<String, Integer> getColumnIndexes()
	{
		return columnIndexes;
	}

	public Vector<String> getRow()
	{
		return row;
	}
}
