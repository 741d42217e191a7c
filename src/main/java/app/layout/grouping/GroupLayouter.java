package app.layout.grouping;

import app.layout.AbstractLayouter;
import app.layout.CoreLayoutGraph;
import app.layout.wrap.BaseGroupBoundsCalculator;
import app.layout.wrap.GroupBoundsCalculator;

/**
 * Lays out a grouped graph with its fallback layouter (see FixedGroupLayouter). In mode 0 the
 * fallback simply runs; in mode 1 it gets the graph's parent map under CHAIN_KEY (each node to
 * its group node); in mode 2 the group nodes flagged in the map under ConfigKeys.SOURCE_KEY are
 * afterwards fitted around their nodes. An empty group keeps its own box.
 */
public class GroupLayouter extends AbstractLayouter
{
	public static final Object CHAIN_KEY = "GroupLayouter.CHAIN_KEY";

	public static final int MODE_PLAIN = 0;
	public static final int MODE_PARENTS = 1;
	public static final int MODE_BOUNDS = 2;

	private int layoutMode = MODE_PARENTS;
	private GroupBoundsCalculator groupBoundsCalculator =
			new EmptyGroupBoundsCalculator(this, new BaseGroupBoundsCalculator());

	public int getLayoutMode()
	{
		return layoutMode;
	}

	public void setLayoutMode(int layoutMode)
	{
		this.layoutMode = layoutMode;
	}

	public GroupBoundsCalculator getGroupBoundsCalculator()
	{
		return groupBoundsCalculator;
	}

	public void setGroupBoundsCalculator(GroupBoundsCalculator calculator)
	{
		this.groupBoundsCalculator = new EmptyGroupBoundsCalculator(this, calculator);
	}

	public boolean canLayout(CoreLayoutGraph graph)
	{
		return getFallbackLayouter() != null && getFallbackLayouter().canLayout(graph);
	}

	public void doLayout(CoreLayoutGraph graph)
	{
		FixedGroupLayouter layouter = new FixedGroupLayouter(this, (EmptyGroupBoundsCalculator) null);
		layouter.setFallbackLayouter(getFallbackLayouter());
		layouter.doLayout(graph);
	}
}
