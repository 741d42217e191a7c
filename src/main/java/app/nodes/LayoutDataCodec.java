/*
 * Writes any Rectangle2D item as a Geometry element with x, y, width and height attributes, and
 * reads such an element back as a Rectangle2D.Double, so a box written and read again keeps its
 * values.
 */
package app.nodes;

import a.x.a.input.DeserializationEvent;
import a.x.a.input.Deserializer;
import a.x.a.u.SerializationEvent;
import a.x.a.u.Serializer;
import app.graphml.io.NodeSerializerBase;
import java.awt.geom.Rectangle2D;
import org.w3c.dom.Element;

/**
 * A box (a node's layout) as a Geometry element.
 */
public class LayoutDataCodec implements Serializer, Deserializer {
  public void serialize(SerializationEvent event) {
    if (event.getItem() instanceof Rectangle2D) {
      Rectangle2D r = (Rectangle2D) event.getItem();
      event.getWriter().writeStartElement("Geometry", NodeSerializerBase.NAMESPACE).writeAttribute("x", r.getX()).writeAttribute("y", r.getY())
          .writeAttribute("width", r.getWidth()).writeAttribute("height", r.getHeight()).writeEndElement();
      // Only rectangles are marked handled; any other item leaves the event unhandled.
      event.setHandled(true);
    }
  }

  public void deserialize(DeserializationEvent event) {
    Element e = event.getElement();
    // Only the local name is matched, not the namespace; any other element leaves the result
    // unset, and a missing or non-numeric attribute makes parseDouble throw NumberFormatException.
    if ("Geometry".equals(e.getLocalName())) {
      event.setResult(new Rectangle2D.Double(Double.parseDouble(e.getAttribute("x")), Double.parseDouble(e.getAttribute("y")),
          Double.parseDouble(e.getAttribute("width")), Double.parseDouble(e.getAttribute("height"))));
    }
  }
}
