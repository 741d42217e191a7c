/*
 * Turns a Path element into a list of the Point2D values its child elements deserialize to.
 */
package app.graphml.io;

import a.x.a.input.DeserializationEvent;
import a.x.a.input.Deserializer;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a Path element as the list of its point values.
 */
public class EdgeStyleReader implements Deserializer {
	public void deserialize(DeserializationEvent event) {
		if ("Path".equals(event.getElement().getLocalName())) {
			List points = new ArrayList();
			for (Node c = event.getElement().getFirstChild(); c != null; c = c.getNextSibling()) {
				// Non-element children are skipped and values other than points are dropped, so an
				// empty Path gives an empty list.
				Object v = c instanceof Element ? event.getContext().deserialize((Element) c) : null;
				if (v instanceof Point2D) {
					points.add(v);
				}
			}
			event.setResult(points);
		}
	}
}
