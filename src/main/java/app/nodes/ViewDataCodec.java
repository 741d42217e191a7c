/*
 * Writes a Rectangle as a Viewport element with x, y, width and height attributes, and reads such
 * an element back into a new Rectangle. Other items and other element names leave the event
 * untouched.
 */
package app.nodes;

import a.x.a.input.DeserializationEvent;
import a.x.a.input.Deserializer;
import a.x.a.u.SerializationEvent;
import a.x.a.u.Serializer;
import app.graphml.io.NodeSerializerBase;
import java.awt.Rectangle;
import org.w3c.dom.Element;

/**
 * A view's visible part (a whole-number rectangle) as a Viewport element.
 */
public class ViewDataCodec implements Serializer, Deserializer {
  public void serialize(SerializationEvent event) {
    if (event.getItem() instanceof Rectangle) {
      Rectangle r = (Rectangle) event.getItem();
      event.getWriter().writeStartElement("Viewport", NodeSerializerBase.NAMESPACE).writeAttribute("x", r.x).writeAttribute("y", r.y)
          .writeAttribute("width", r.width).writeAttribute("height", r.height).writeEndElement();
      event.setHandled(true);
    }
  }

  public void deserialize(DeserializationEvent event) {
    Element e = event.getElement();
    if ("Viewport".equals(e.getLocalName())) {
      // Each attribute goes through Integer.parseInt, so a non-integer value such as 1.5 makes it
      // throw NumberFormatException and no result is set.
      event.setResult(new Rectangle(Integer.parseInt(e.getAttribute("x")), Integer.parseInt(e.getAttribute("y")),
          Integer.parseInt(e.getAttribute("width")), Integer.parseInt(e.getAttribute("height"))));
    }
  }
}
