/*
 * A two-node canvas is round-tripped through GraphMLHandler. written() builds the canvas and
 * writes it to bytes. The tests read those bytes into a new Canvas, with geometry, labels, bend
 * and arrows, and into a plain Graph2, with structure only. A last test checks that an edge naming
 * an undeclared node fails the read.
 */
package app.graphml.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import a.x.a.input.ParseException;
import app.graph.Edge2;
import app.graph.Graph2;
import app.graph.Node2;
import app.nodes.Canvas;
import app.nodes.EdgeStyleEditor;
import app.nodes.NodeStyle;
import app.nodes.fv;
import core.geom.ArrowStyle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.jupiter.api.Test;

class GraphMLHandlerTest {
  /**
   * Builds a 40 by 30 node of shape type 2 at (x, y) with a label, and attaches it to a new node
   * of g.
   */
  private static fv shapeNode(Canvas g, double x, double y, String label) {
    fv r = new fv();
    r.setLocation(x, y);
    r.setSize(40, 30);
    r.setShapeType((byte) 2);
    r.setLabelText(label);
    g.setNodeObject(g.createNode(), r);
    return r;
  }

  /**
   * Each call writes a fresh canvas: A at (10, 20), B at (100, 50), and one A to B edge with a
   * bend at (70, 35), a target arrow and the label a-b.
   */
  private static byte[] written() throws Exception {
    Canvas g = new Canvas();
    shapeNode(g, 10, 20, "A");
    shapeNode(g, 100, 50, "B");
    Node2[] n = g.getNodeArray();
    EdgeStyleEditor edge = g.getEdgeObject(g.createEdge(n[0], n[1]));
    edge.addBend(70, 35);
    edge.setTargetArrow(new ArrowStyle(1, 2));
    edge.addLabel(new NodeStyle("a-b"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new GraphMLHandler().write(g, out);
    return out.toByteArray();
  }

  @Test
  void aCanvasIsWrittenAndReadBackIntoANewCanvas() throws Exception {
    Canvas read = new Canvas();
    new GraphMLHandler().read(read, new ByteArrayInputStream(written()));

    assertEquals(2, read.nodeCount());
    // Nodes come back in the order written, so n[0] is A and n[1] is B.
    Node2[] n = read.getNodeArray();
    fv a = (fv) read.getNodeObject(n[0]);
    fv b = (fv) read.getNodeObject(n[1]);
    assertEquals(List.of(10.0, 20.0, 40.0, 30.0), List.of(a.getX(), a.getY(), a.getWidth(), a.getHeight()));
    assertEquals(List.of(100.0, 50.0), List.of(b.getX(), b.getY()));
    assertEquals(List.of("A", "B"), List.of(a.getLabelText(), b.getLabelText()));
    assertEquals(2, b.getShapeType());
    Edge2 e = read.firstEdge();
    assertEquals(1, read.edgeCount());
    assertSame(n[0], e.getSource());
    assertSame(n[1], e.getTarget());
    EdgeStyleEditor edge = read.getEdgeObject(e);
    assertEquals(List.of(new java.awt.geom.Point2D.Double(70, 35)), edge.getBends());
    assertEquals(new ArrowStyle(1, 2), edge.getTargetArrow());
    // Only the target arrow was set, so the source end reads back as NONE.
    assertEquals(ArrowStyle.NONE, edge.getSourceArrow());
    assertEquals("a-b", edge.get(0).getText());
  }

  @Test
  void aPlainGraphReadsTheStructureAndSkipsTheGraphics() throws Exception {
    Graph2 plain = new Graph2();
    // Read into a Graph2, only the structure is checked: two nodes and one edge that is not a
    // self-loop.
    new GraphMLHandler().read(plain, new ByteArrayInputStream(written()));
    assertEquals(2, plain.nodeCount());
    assertEquals(1, plain.edgeCount());
    assertTrue(plain.firstEdge().getSource() != plain.firstEdge().getTarget());
  }

  @Test
  void anEdgeToAnUnknownNodeFailsTheRead() {
    // n9 is never declared, so the edge's target cannot be resolved.
    String doc = "<graphml xmlns='http://graphml.graphdrawing.org/xmlns'><graph id='G'><node id='n0'/>"
        + "<edge id='e0' source='n0' target='n9'/></graph></graphml>";
    ParseException x = assertThrows(ParseException.class,
        () -> new GraphMLHandler().read(new Canvas(), new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8))));
    // The message names the failing edge by its id.
    assertTrue(x.getMessage().contains("e0"));
  }
}
