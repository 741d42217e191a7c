/*
 * Converts PenStroke values to and from LineStyle elements. serialize writes the width and, for a
 * dashed stroke, the dash lengths joined by single spaces. deserialize parses those attributes
 * back into a new PenStroke. Items of other types, and elements with other local names, leave the
 * event untouched.
 */
package app.nodes;

import a.x.a.input.DeserializationEvent;
import a.x.a.input.Deserializer;
import a.x.a.u.SerializationEvent;
import a.x.a.u.Serializer;
import app.graphml.io.NodeSerializerBase;
import org.w3c.dom.Element;

/**
 * A pen stroke as a LineStyle element: its width and, when dashed, its dash lengths.
 */
public class StyleDataCodec implements Serializer, Deserializer {
  public void serialize(SerializationEvent event) {
    if (event.getItem() instanceof PenStroke) {
      PenStroke s = (PenStroke) event.getItem();
      event.getWriter().writeStartElement("LineStyle", NodeSerializerBase.NAMESPACE).writeAttribute("width", (double) s.getLineWidth());
      if (s.getDash() != null) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.getDash().length; i++) {
          // Puts a space before every length but the first, so dash {4.0, 2.0} becomes "4.0 2.0",
          // which is the form deserialize splits again on single spaces.
          b.append(i == 0 ? "" : " ").append(s.getDash()[i]);
        }
        event.getWriter().writeTextAttribute("dash", b.toString());
      }
      event.getWriter().writeEndElement();
      event.setHandled(true);
    }
  }

  public void deserialize(DeserializationEvent event) {
    Element e = event.getElement();
    if ("LineStyle".equals(e.getLocalName())) {
      float[] dash = null;
      if (e.hasAttribute("dash")) {
        String[] parts = e.getAttribute("dash").split(" ");
        dash = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
          dash[i] = Float.parseFloat(parts[i]);
        }
      }
      event.setResult(new PenStroke(Float.parseFloat(e.getAttribute("width")), dash));
    }
  }
}
