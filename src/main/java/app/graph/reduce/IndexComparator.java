/*
 * Orders edges by their index in the given EdgeUpdate, so sorting with it reproduces that list's
 * order.
 */
package app.graph.reduce;

import app.graph.Edge2;
import app.graph.EdgeUpdate;

import java.util.Comparator;

class IndexComparator
	implements Comparator
{
	private EdgeUpdate items;
	
	IndexComparator(EdgeUpdate items)
	{
		this.items = items;
	}
	
	public int compare(Object arg0, Object arg1)
	{
		Edge2
			left = (Edge2)arg0,
			right = (Edge2)arg1;

		return app.util.Comparisons.compare(
			this.items.indexOf(left),
			this.items.indexOf(right));
	}
}
