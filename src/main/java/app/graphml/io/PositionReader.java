/*
 * Only a Point element yields a result, a Point2D.Double built from its x and y attributes.
 */
package app.graphml.io;

import a.x.a.input.DeserializationEvent;
import a.x.a.input.Deserializer;
import java.awt.geom.Point2D;
import org.w3c.dom.Element;

/**
 * Reads a Point element as a point.
 */
public class PositionReader implements Deserializer {
	public void deserialize(DeserializationEvent event) {
		Element e = event.getElement();
		if ("Point".equals(e.getLocalName())) {
			// A missing or non-numeric x or y makes Double.parseDouble throw
			// NumberFormatException.
			event.setResult(new Point2D.Double(Double.parseDouble(e.getAttribute("x")), Double.parseDouble(e.getAttribute("y"))));
		}
	}
}
