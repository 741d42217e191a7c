package app.graphml.io;

import a.x.a.input.InputContext;
import app.graph.Node2;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;

/**
 * A hyperedge, read as edges from its first endpoint's node to each other endpoint's node.
 */
public class HyperEdgeElementHandler extends ElementHandlerBase {
	public HyperEdgeElementHandler() {
		super("hyperedge");
	}

	protected void readElement(InputContext ctx, Element element, Object owner) {
		List ends = new ArrayList();
		ctx.readChildren(element, ends);
		for (int i = 1; i < ends.size(); i++) {
			graph(ctx).createEdge((Node2) ends.get(0), (Node2) ends.get(i));
		}
	}
}
