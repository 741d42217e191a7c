/*
 * Bounds calculator that hands non-empty groups to a wrapped calculator. For an empty group it
 * returns the representative node's own layout rectangle, so the group keeps its current box.
 */
package app.layout.grouping;

import app.graph.Node2;
import app.graph.NodeList;
import app.layout.NodeLayout2;
import app.layout.CoreLayoutGraph;
import app.layout.wrap.GroupBoundsCalculator;

import java.awt.geom.Rectangle2D;

class EmptyGroupBoundsCalculator implements GroupBoundsCalculator
{
	private final GroupBoundsCalculator original;
	private final GroupLayouter groupLayouter;

	EmptyGroupBoundsCalculator(GroupLayouter groupLayouter, GroupBoundsCalculator original)
	{
		this.groupLayouter = groupLayouter;
		this.original = original;
	}

	public Rectangle2D calculateBounds(CoreLayoutGraph graph, Node2 representativeNode,
								NodeList nodes)
	{
		if(!nodes.isEmpty()) {
      return original.calculateBounds(graph,representativeNode,nodes);
		}else{
      NodeLayout2 nl = graph.getNodeLayout(representativeNode);
      return new Rectangle2D.Double(nl.getX(),nl.getY(),nl.getWidth(),nl.getHeight());
		}
	}

}
