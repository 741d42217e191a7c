package app.graphml.io;

import a.x.a.input.InputContext;
import app.nodes.EdgeStyleEditor;
import java.awt.geom.Point2D;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an edge realizer element: its Path (the bends, replacing the old ones), its Arrows
 * (through the registered {@link StyleDataSerializer}) and, through the handlers, its labels.
 */
public class ContextWriter extends HandlerPart {
	public ContextWriter(GraphMLHandler handler) {
		super(handler);
	}

	void read(InputContext ctx, EdgeStyleEditor edge, Element element) {
		for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (!(c instanceof Element)) {
				continue;
			}
			Element e = (Element) c;
			StyleDataSerializer arrows = (StyleDataSerializer) ctx.lookup(StyleDataSerializer.class);
			if ("Path".equals(e.getLocalName())) {
				edge.resetRoute();
				List points = (List) ctx.deserialize(e);
				for (int i = 0; points != null && i < points.size(); i++) {
					Point2D p = (Point2D) points.get(i);
					edge.addBend(p.getX(), p.getY());
				}
			} else if ("Arrows".equals(e.getLocalName()) && arrows != null) {
				arrows.read(ctx, edge, e);
			} else {
				ctx.read(e, edge);
			}
		}
	}
}
