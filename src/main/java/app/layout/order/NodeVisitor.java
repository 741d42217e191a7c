package app.layout.order;

import app.graph.Node2;
import java.util.function.Consumer;

/**
 * Sets a node's value to the centre of its place on its layer.
 */
class NodeVisitor implements Consumer<Node2>
	{
	private final LayoutBase owner;

	NodeVisitor(final LayoutBase owner)
		{
		this.owner = owner;
		}

	public void accept(final Node2 n)
		{
		owner.data.getLayout(n).value = owner.data.getX(n) + owner.data.getSize(n) / 2;
		}
	}
