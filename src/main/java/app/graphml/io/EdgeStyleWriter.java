package app.graphml.io;

import a.x.a.input.InputContext;
import a.x.a.input.InputHandler;
import app.graph.Edge2;
import app.nodes.Canvas;
import java.util.List;
import org.w3c.dom.Element;

/**
 * Reads an edge realizer element (one of the handler's edge forms) of an edge's data into the
 * edge's drawable object, through the registered {@link ContextWriter}.
 */
public class EdgeStyleWriter extends HandlerPart implements InputHandler {
	public EdgeStyleWriter(GraphMLHandler handler) {
		super(handler);
	}

	public boolean read(InputContext ctx, Element element, Object owner) {
		ContextWriter edges = (ContextWriter) ctx.lookup(ContextWriter.class);
		if (!(owner instanceof Edge2) || edges == null) {
			return false;
		}
		List readers = GraphMLHandler.getReaders(handler);
		for (int i = 0; i < readers.size(); i++) {
			if (((AttributeSerializer) readers.get(i)).getElementName().equals(element.getLocalName())) {
				edges.read(ctx, ((Canvas) ((Edge2) owner).getGraph()).getEdgeObject((Edge2) owner), element);
				return true;
			}
		}
		return false;
	}
}
