package app.layout.order;

import app.graph.Edge2;
import java.util.function.Consumer;

/**
 * Sets where an edge meets its target: the centre of the target's place.
 */
class EdgeVisitor implements Consumer<Edge2>
	{
	private final LayoutBase owner;

	EdgeVisitor(final LayoutBase owner)
		{
		this.owner = owner;
		}

	public void accept(final Edge2 e)
		{
		owner.data.setTargetPosition(e, owner.data.getX(e.target()) + owner.data.getSize(e.target()) / 2);
		}
	}
