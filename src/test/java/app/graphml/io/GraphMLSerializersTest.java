/*
 * Round-trip tests for ShapeNodeSerializer and RotatedSliderSerializer. The first test writes an
 * fv into a DOM writer, then parses the resulting root element back into a fresh fv and checks
 * geometry, shape, shadow, label and border flag. The second drives the slider serializer through
 * serialization events: the model and parameter elements are written under one root, and events
 * for other objects stay unhandled.
 */
package app.graphml.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import a.layout.RotatedSliderEdgeLabelModel;
import a.layout.RotatedSliderParameter;
import a.x.a.input.ParseContext;
import a.x.a.u.DomXmlWriter;
import a.x.a.u.SerializationEvent;
import a.x.a.u.WriteContext;
import app.nodes.fv;
import java.awt.Color;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class GraphMLSerializersTest {
  private static final String NS = "http://www.yworks.com/xml/graphml";

  @Test
  void aShapeNodeIsWrittenAndReadBack() {
    fv node = new fv();
    node.setLocation(10, 20);
    node.setSize(40, 30);
    node.setShapeType((byte) 2);
    node.setShadowOffsetX((byte) 3);
    node.setShadowOffsetY((byte) -2);
    node.setShadowColor(new Color(255, 0, 0, 128));
    node.setLabelText("A");
    ShapeNodeSerializer serializer = new ShapeNodeSerializer();
    assertSame(fv.class, serializer.getRealizerClass());
    // The writer's root takes the serializer's own element name and namespace, so write fills that
    // root and the Shape child can be found by namespace below.
    DomXmlWriter writer = new DomXmlWriter(serializer.getElementName(), serializer.getNamespaceURI());
    serializer.write(node, writer, new WriteContext(null));
    Element root = writer.getDocument().getDocumentElement();
    assertEquals("ellipse", ((Element) root.getElementsByTagNameNS(NS, "Shape").item(0)).getAttribute("type"));

    // Parsing goes into a separate fv, so every value checked below has to come from the written
    // XML.
    fv read = new fv();
    serializer.parse(read, root, new ParseContext(null));
    assertEquals(List.of(10.0, 20.0, 40.0, 30.0), List.of(read.getX(), read.getY(), read.getWidth(), read.getHeight()));
    assertEquals(2, read.getShapeType());
    assertEquals(-2, read.getShadowOffsetY());
    assertEquals(new Color(255, 0, 0, 128), read.getShadowColor());
    assertEquals("A", read.getLabelText());
    // No BorderStyle element with a raised attribute was written, so the flag stays off.
    assertFalse(read.isRaisedBorder());

    // The element is added by hand and parsing runs again on the same object; the presence of the
    // raised attribute then turns the flag on.
    Element border = writer.getDocument().createElementNS(NS, "BorderStyle");
    border.setAttribute("raised", "");
    root.appendChild(border);
    serializer.parse(read, root, new ParseContext(null));
    assertTrue(read.isRaisedBorder());
  }

  @Test
  void rotatedSliderModelsAndParametersAreWrittenOthersLeftToOtherSerializers() {
    RotatedSliderEdgeLabelModel model = new RotatedSliderEdgeLabelModel((byte) 1);
    model.setDistance(4);
    DomXmlWriter writer = new DomXmlWriter("graphml", NS);
    RotatedSliderSerializer serializer = new RotatedSliderSerializer();
    // The event carries the model, the writer and a write context, and serialize marks it handled
    // once it has written the object.
    SerializationEvent event = new SerializationEvent(model, writer, new WriteContext(null));
    serializer.serialize(event);
    assertTrue(event.isHandled());
    // This event has no write context and still gets written; its element follows the model's
    // under the same root.
    serializer.serialize(new SerializationEvent(new RotatedSliderParameter(2, 0.5, true), writer, null));
    Element root = writer.getDocument().getDocumentElement();
    Element m = (Element) root.getFirstChild();
    assertEquals("side_slider", m.getAttribute("mode"));
    assertEquals("4.0", m.getAttribute("distance"));
    assertFalse(m.hasAttribute("autoFlippingEnabled"));
    assertEquals("0.5", ((Element) m.getNextSibling()).getAttribute("ratio"));

    // A plain string is not a type this serializer writes, so the event stays unhandled for other
    // serializers to pick up.
    SerializationEvent other = new SerializationEvent("x", writer, null);
    serializer.serialize(other);
    assertFalse(other.isHandled());
  }
}
