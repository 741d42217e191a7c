/*
 * Filter that is true only for some edges; non-edges always get false. Only an edge's source node
 * is checked.
 */
package app.layout.grouping;

import app.graph.ChainMap;
import app.graph.DataMap;
import app.graph.Edge2;
import app.util.DataMapAdapter;

class UnplacedNodeFilter extends DataMapAdapter
{
	private final DataMap groupMap;
	private final ChainMap fixedGroupMap;
	private final ChainMap laidOutNodes;
	private final OrganicLayouter layouter;

	UnplacedNodeFilter(OrganicLayouter layouter, DataMap groupMap, ChainMap fixedGroupMap, ChainMap laidOutNodes)
	{
		this.layouter = layouter;
		this.groupMap = groupMap;
		this.fixedGroupMap = fixedGroupMap;
		this.laidOutNodes = laidOutNodes;
	}

	public boolean getBool(Object o)
	{
		if (o instanceof Edge2)
		{
			Edge2 e = (Edge2) o;
			// A source outside any group is true when it has not been laid out yet.
			if (groupMap == null || !groupMap.getBool(e.source()))
			{
				return !laidOutNodes.getBool(e.source());
			}
			else
			{
				// A grouped source takes its value from the fixed-group map.
				return fixedGroupMap.getBool(e.source());
			}
		}
		return false;
	}
}
