package app.layout.grouping;

import java.util.HashSet;
import java.util.Set;

/**
 * The elements of the subset a layout run is limited to.
 */
class SubsetHelper
{
	private final Set members = new HashSet();

	void add(Object o)
	{
		members.add(o);
	}

	boolean contains(Object o)
	{
		return members.contains(o);
	}
}
