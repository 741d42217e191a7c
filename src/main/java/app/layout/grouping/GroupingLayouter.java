/*
 * Layouter that runs an optional fallback layouter first and then the core layouter through a
 * WrapperHolder. The holder also stores the group bounds calculator, and the getters and setters
 * all delegate to it. The default constructor uses a NodeSpreader as the core.
 */
package app.layout.grouping;

import app.layout.AbstractLayouter;
import app.layout.CoreLayouter;
import app.layout.wrap.GroupBoundsCalculator;
import app.layout.wrap.WrapperHolder;
import app.layout.CoreLayoutGraph;

public class GroupingLayouter extends AbstractLayouter
{
	private CoreLayouter fallbackLayouter;

	private WrapperHolder coreLayouter = new WrapperHolder();

	public GroupingLayouter()
	{
		this(new NodeSpreader());
	}

	public GroupingLayouter(CoreLayouter coreLayouter)
	{
		setCoreLayouter(coreLayouter);
	}

	public boolean canLayout(CoreLayoutGraph graph)
	{
		// Needs a graph and a core layouter; a fallback, if set, must accept the graph too.
		return graph != null
				&& (getFallbackLayouter() == null || getFallbackLayouter().canLayout(graph))
				&& getCoreLayouter() != null;
	}

	public void doLayout(CoreLayoutGraph graph)
	{
		CoreLayouter fallbackLayouter = getFallbackLayouter();
		if (fallbackLayouter != null)
		{
			fallbackLayouter.doLayout(graph);
		}

		// The core runs after the fallback, so it starts from the fallback's result.
		coreLayouter.doLayout(graph);
	}

	public GroupBoundsCalculator getGroupBoundsCalculator()
	{
		return coreLayouter.getGroupBoundsCalculator();
	}

	public void setGroupBoundsCalculator(GroupBoundsCalculator boundsCalculator)
	{
		coreLayouter.setGroupBoundsCalculator(boundsCalculator);
	}

	public CoreLayouter getCoreLayouter()
	{
		return coreLayouter.getCoreLayouter();
	}

	public void setCoreLayouter(CoreLayouter coreLayouter)
	{
		this.coreLayouter.setCoreLayouter(coreLayouter);
	}
}
