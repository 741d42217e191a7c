package app.layout.grouping;

import app.graph.DataMap;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.layout.CoreLayoutGraph;
import app.layout.CoreLayoutStage;
import app.layout.CoreLayouter;
import app.util.GraphHider;

/**
 * Runs its core layouter on the nodes that the graph's data map under SELECTED_KEY flags (all
 * nodes when there is no such map); the other nodes are hidden meanwhile. While the core
 * layouter runs, ORIGINAL_KEY maps every node to the node it stands for, itself.
 */
public class NodeFilter implements CoreLayoutStage
{
	public static final Object SELECTED_KEY = "NodeFilter.SELECTED_KEY";
	public static final Object ORIGINAL_KEY = "NodeFilter.ORIGINAL_KEY";

	private CoreLayouter coreLayouter;

	public NodeFilter(CoreLayouter coreLayouter)
	{
		this.coreLayouter = coreLayouter;
	}

	public void setCoreLayouter(CoreLayouter layouter)
	{
		this.coreLayouter = layouter;
	}

	public CoreLayouter getCoreLayouter()
	{
		return coreLayouter;
	}

	public boolean canLayout(CoreLayoutGraph graph)
	{
		return coreLayouter != null && coreLayouter.canLayout(graph);
	}

	public void doLayout(CoreLayoutGraph graph)
	{
		DataMap selected = graph.getDataMap(SELECTED_KEY);
		GraphHider hider = new GraphHider(graph);
		if (selected != null)
		{
			Node2[] nodes = graph.getNodeArray();
			for (int i = 0; i < nodes.length; i++)
			{
				if (!selected.getBool(nodes[i]))
				{
					hider.hide(nodes[i]);
				}
			}
		}
		graph.setDataMap(ORIGINAL_KEY, new IdentityProvider(this));
		try
		{
			coreLayouter.doLayout(graph);
		}
		finally
		{
			graph.removeDataMap(ORIGINAL_KEY);
			hider.unhideAll();
		}
	}
}
