package app.layout.grouping;

import app.graph.Node2;
import core.geom.Bounds;
import core.geom.RuleProvider;
import java.awt.Rectangle;

/**
 * A node with the box the spreader keeps for it.
 */
class BoxHolder implements RuleProvider
{
	final Node2 node;
	final Rectangle box;

	BoxHolder(Node2 node, Rectangle box)
	{
		this.node = node;
		this.box = box;
	}

	public Bounds getBounds()
	{
		return new Bounds(box.x, box.y, box.width, box.height);
	}
}
