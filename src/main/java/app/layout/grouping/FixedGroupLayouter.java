/*
 * Runs the fallback layouter in a way chosen by the group layouter's mode, and does nothing
 * without a fallback. Flat graphs and unknown modes run the fallback directly. Mode 2 wraps it in
 * a LayoutWrapper that uses a BoundsCalculator built from the group bounds calculator. Mode 1 runs
 * it with a node-to-parent map under CHAIN_KEY. That map is built from the hierarchy only when
 * absent and is removed again only if it was created here, so a map supplied by the caller
 * survives.
 */
package app.layout.grouping;

import app.graph.ChainMap;
import app.graph.HullNode;
import app.graph.Node2;
import app.layout.AbstractLayouter;
import app.layout.CoreLayoutGraph;
import app.layout.CoreLayouter;
import app.layout.wrap.LayoutWrapper;
import app.layout.wrap.TreeWrapper;

final class FixedGroupLayouter extends AbstractLayouter
{
	private final GroupLayouter groupLayouter;

	private FixedGroupLayouter(GroupLayouter groupLayouter)
	{
		this.groupLayouter = groupLayouter;
	}

	public boolean canLayout(CoreLayoutGraph graph)
	{
		// A null graph or a missing fallback counts as layoutable.
		return graph == null || getFallbackLayouter() == null || getFallbackLayouter().canLayout(graph);
	}

	public void doLayout(CoreLayoutGraph graph)
	{
		boolean _Bb = OrganicLayouter.bailOut;
		if (getFallbackLayouter() != null)
		{
			if (TreeWrapper.isFlat(graph))
			{
				getFallbackLayouter().doLayout(graph);
				return;
			}
			// Mode 1 breaks out of the switch to reach the chain-map path below; every other case
			// returns.
			switch(groupLayouter.getLayoutMode())
			{
				case 1:
					break;
				case 2:
					LayoutWrapper wrapper = new LayoutWrapper(getFallbackLayouter());
					wrapper.setSkipLayout(false);
					wrapper.setConfiguration(new BoundsCalculator(groupLayouter.getGroupBoundsCalculator()));
					wrapper.doLayout(graph);
					return;
				default:
					getFallbackLayouter().doLayout(graph);
					return;
			}

			ChainMap chainMap = null;
			if (graph.getDataMap(GroupLayouter.CHAIN_KEY) == null)
			{
				chainMap = graph.createNodeMap();
				graph.setDataMap(GroupLayouter.CHAIN_KEY, chainMap);
				TreeWrapper treeWrapper = new TreeWrapper(graph);
				// Walks every descendant of the hierarchy root and records its parent, which fills
				// the map before the fallback runs.
				HullNode hn = treeWrapper.getDescendants(treeWrapper.getRoot()).firstCell();
				while (hn != null)
				{
					Node2 n = (Node2)hn.getValue();
					chainMap.set(n, treeWrapper.getParent(n));
					hn = hn.next();
					if (_Bb)
					{
						break;
					}
				}

				// The wrapper is released once the map is filled, since the map holds everything
				// the fallback needs.
				treeWrapper.dispose();
			}

			CoreLayouter fallbackLayouter = getFallbackLayouter();
			fallbackLayouter.doLayout(graph);

			if (chainMap == null)
			{
				return;
			}
			graph.removeDataMap(GroupLayouter.CHAIN_KEY);
			graph.disposeNodeMap(chainMap);
		}
	}

	/**
	 * The marker is ignored; this only forwards to the private constructor.
	 */
	FixedGroupLayouter(GroupLayouter groupLayouter, EmptyGroupBoundsCalculator marker)
	{
		this(groupLayouter);
	}
}
