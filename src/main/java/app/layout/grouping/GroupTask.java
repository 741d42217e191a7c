package app.layout.grouping;

import app.graph.Node2;
import app.layout.CoreLayoutGraph;
import app.layout.CoreLayouter;
import app.util.GraphHider;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out node subsets of a graph one by one with the same layouter: while a subset is laid out
 * every other node is hidden. A subset can be run on its own through its runnable.
 */
class GroupTask
{
	private final CoreLayoutGraph graph;
	private final CoreLayouter layouter;
	private final List subsets = new ArrayList();

	GroupTask(CoreLayoutGraph graph, CoreLayouter layouter)
	{
		this.graph = graph;
		this.layouter = layouter;
	}

	/**
	 * Adds a subset; its index is the number of subsets before it.
	 */
	int addSubset(SubsetHelper subset)
	{
		subsets.add(subset);
		return subsets.size() - 1;
	}

	Runnable runnable(int index)
	{
		return new SubsetRunnable(this, index, new AccessMarker());
	}

	/**
	 * Runs every subset in index order.
	 */
	void run()
	{
		for (int i = 0; i < subsets.size(); i++)
		{
			runnable(i).run();
		}
	}

	static void runSubset(GroupTask task, int index)
	{
		SubsetHelper subset = (SubsetHelper) task.subsets.get(index);
		GraphHider hider = new GraphHider(task.graph);
		Node2[] nodes = task.graph.getNodeArray();
		for (int i = 0; i < nodes.length; i++)
		{
			if (!subset.contains(nodes[i]))
			{
				hider.hide(nodes[i]);
			}
		}
		try
		{
			task.layouter.doLayout(task.graph);
		}
		finally
		{
			hider.unhideAll();
		}
	}
}
