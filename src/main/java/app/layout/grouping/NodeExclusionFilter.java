/*
 * Exclusion filter for nodes. It reads the group and fixed data maps once at construction, so
 * later changes to the graph's maps are not seen.
 */
package app.layout.grouping;

import app.graph.DataMap;
import app.graph.Node2;
import app.util.DataMapAdapter;
import app.layout.CoreLayoutGraph;

class NodeExclusionFilter extends DataMapAdapter
{
	private CoreLayoutGraph graph;
	private DataMap groupProvider;
	private DataMap fixedProvider;
	private final OrganicLayouter layouter;

	NodeExclusionFilter(OrganicLayouter layouter, CoreLayoutGraph graph)
	{
		this.layouter = layouter;
		this.graph = graph;
		groupProvider = graph.getDataMap(OrganicLayouter.GROUP_KEY);

		fixedProvider = graph.getDataMap(OrganicLayouter.FIXED_KEY);
	}

	public boolean getBool(Object o)
	{
		Node2 n = ((Node2) o);
		// True if either exclusion check holds, or if a fixed map exists and reports false for the
		// node; && binds before ||.
		return OrganicLayouter.isExcludedInGraph(layouter, n, groupProvider, graph)
				|| OrganicLayouter.isExcluded(layouter, n, groupProvider)
				|| fixedProvider != null && !fixedProvider.getBool(n);
	}
}
