/*
 * Sets each selected group node's size, then its location, to the rectangle a
 * GroupBoundsCalculator returns for it and its children in a tree view of the graph.
 */
package app.layout.grouping;

import app.graph.HullNode;
import app.graph.Node2;
import app.graph.NodeList;
import app.layout.CoreLayoutGraph;
import app.layout.wrap.GroupBoundsCalculator;
import app.layout.wrap.LayoutConfiguration;
import app.layout.wrap.TreeWrapper;

import java.awt.geom.Rectangle2D;

/**
 * Fits each selected group node around the nodes in it with a group bounds calculator, innermost
 * groups first.
 */
class BoundsCalculator implements LayoutConfiguration
{
	private final GroupBoundsCalculator calculator;

	BoundsCalculator(GroupBoundsCalculator calculator)
	{
		this.calculator = calculator;
	}

	public void apply(CoreLayoutGraph graph, NodeList selected)
	{
		TreeWrapper tree = new TreeWrapper(graph);
		// Walks back from the last of the root's descendants through prev, so each descendant is
		// visited once, in reverse order.
		HullNode cell = tree.getDescendants(tree.getRoot()).lastCell();
		while (cell != null)
		{
			Node2 n = (Node2) cell.getValue();
			// Nodes that are not selected, and selected nodes that are not groups, keep their
			// boxes.
			if (selected.contains(n) && tree.isGroup(n))
			{
				Rectangle2D r = calculator.calculateBounds(graph, n, tree.getChildren(n));
				graph.setSize(n, r.getWidth(), r.getHeight());
				graph.setLocation(n, r.getX(), r.getY());
			}
			cell = cell.prev();
		}
		tree.dispose();
	}
}
