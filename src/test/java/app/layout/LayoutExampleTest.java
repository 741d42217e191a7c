/*
 * Drives LayoutExample.run end to end through files in a temporary directory. Each test builds a
 * Canvas and writes it with GraphMLHandler. It then runs the example on an input and an output
 * path, plus optional mode arguments, and reads the output back to check positions, printed lines,
 * nesting or ids. run returns an exit code and sends its report and its errors to the two print
 * streams it is given; each successful run here returns 0 and writes the output file.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.Node2;
import app.graph.NodeList;
import app.graphml.io.GraphMLHandler;
import app.nodes.Canvas;
import app.nodes.GraphObject;
import app.nodes.fv;
import app.treeview.NodePainterRegistry;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LayoutExampleTest {
  @Test
  void theExampleReadsLaysOutPrintsAndWritesAGraphMLFile(@TempDir Path dir) throws Exception {
    Canvas g = new Canvas();
    // Four 30 by 20 boxes placed 20 apart overlap each neighbour by 10, and the default sweep has
    // to resolve that.
    for (int i = 0; i < 4; i++) {
      fv r = new fv();
      r.setLocation(20 * i, 0);
      r.setSize(30, 20);
      r.setLabelText("N" + i);
      g.setNodeObject(g.createNode(), r);
    }
    Node2[] n = g.getNodeArray();
    // The bend at (40, 50) on the single edge is expected to be gone after the sweep.
    g.getEdgeObject(g.createEdge(n[0], n[3])).addBend(40, 50);
    Path in = dir.resolve("in.graphml");
    try (OutputStream out = Files.newOutputStream(in)) {
      new GraphMLHandler().write(g, out);
    }
    // Every run below reuses both streams, so the startsWith check sees the first run's report and
    // the error check sees messages from all runs.
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    ByteArrayOutputStream errors = new ByteArrayOutputStream();

    // overlaps swept apart: the boxes end side by side
    assertEquals(0, LayoutExample.run(new String[] {in.toString(), dir.resolve("swept.graphml").toString()},
        new PrintStream(printed, true), new PrintStream(errors, true)));
    Canvas swept = read(dir.resolve("swept.graphml"));
    for (int i = 1; i < 4; i++) {
      // A step of exactly 30, the box width, means the boxes touch without overlapping.
      assertEquals(30, x(swept, i) - x(swept, i - 1), 1e-9);
    }
    assertTrue(swept.getEdgeObject(swept.firstEdge()).getBends().isEmpty());
    // A report line gives the label, x and y, then width and height, in Java's default double
    // formatting.
    assertTrue(printed.toString().startsWith("N0 at " + x(swept, 0) + ", 0.0 size 30.0 x 20.0"), printed.toString());

    // two columns: the nodes two a row, centred in their cells
    assertEquals(0, LayoutExample.run(new String[] {in.toString(), dir.resolve("grid.graphml").toString(), "grid", "2"},
        new PrintStream(printed, true), new PrintStream(errors, true)));
    // With grid and 2 the four nodes fill two columns 30 wide: x alternates 0 and 30, and the
    // third node starts the second row at y 20, the height of a box.
    Canvas grid = read(dir.resolve("grid.graphml"));
    assertEquals(List.of(0.0, 30.0, 0.0, 30.0), List.of(x(grid, 0), x(grid, 1), x(grid, 2), x(grid, 3)));
    assertEquals(20.0, grid.getNodeObject(grid.getNodeArray()[2]).getY());

    // A missing input file gives exit code 1 and a No file message that names the path.
    assertEquals(1, LayoutExample.run(new String[] {dir.resolve("none.graphml").toString(), dir.resolve("out.graphml").toString()},
        new PrintStream(printed, true), new PrintStream(errors, true)));
    // A column count of 0 is rejected with exit code 2.
    assertEquals(2, LayoutExample.run(new String[] {in.toString(), dir.resolve("out.graphml").toString(), "grid", "0"},
        new PrintStream(printed, true), new PrintStream(errors, true)));
    assertTrue(errors.toString().contains("No file " + dir.resolve("none.graphml")), errors.toString());
  }

  @Test
  void theSweepLeavesNoTwoBoxesOverlapping(@TempDir Path dir) throws Exception {
    Canvas g = new Canvas();
    // Each row is x, y, width, height; several pairs overlap, for example the first two share x 1
    // to 31 and y 0 to 10.
    double[][] boxes = {{0, 0, 50, 10}, {1, 0, 30, 20}, {2, 30, 50, 10}, {3, 15, 10, 20}};
    for (double[] b : boxes) {
      fv r = new fv();
      r.setLocation(b[0], b[1]);
      r.setSize(b[2], b[3]);
      g.setNodeObject(g.createNode(), r);
    }
    Path in = dir.resolve("in.graphml");
    try (OutputStream out = Files.newOutputStream(in)) {
      new GraphMLHandler().write(g, out);
    }
    assertEquals(0, LayoutExample.run(new String[] {in.toString(), dir.resolve("out.graphml").toString()},
        new PrintStream(new ByteArrayOutputStream(), true), System.err));
    Canvas swept = read(dir.resolve("out.graphml"));
    Node2[] n = swept.getNodeArray();
    for (int i = 0; i < n.length; i++) {
      for (int j = i + 1; j < n.length; j++) {
        GraphObject a = swept.getNodeObject(n[i]);
        GraphObject b = swept.getNodeObject(n[j]);
        // Strict comparisons let boxes that only share an edge count as not overlapping.
        assertFalse(a.getX() < b.getX() + b.getWidth() && b.getX() < a.getX() + a.getWidth()
            && a.getY() < b.getY() + b.getHeight() && b.getY() < a.getY() + a.getHeight(), i + " overlaps " + j);
      }
    }
  }

  @Test
  void groupsAreReadLaidOutPrintedAndWrittenNested(@TempDir Path dir) throws Exception {
    Canvas g = new Canvas();
    // The registry manages grouping on g: group and folder nodes are created through it, and
    // moveNodes nests nodes inside a group.
    NodePainterRegistry groups = new NodePainterRegistry(g);
    Node2 g1 = labelled(g, groups.createGroupNode(g), "G1", 0, 0, 200, 100);
    Node2 a = labelled(g, g.createNode(), "a", 10, 10, 30, 20);
    Node2 g2 = labelled(g, groups.createGroupNode(g), "G2", 50, 10, 120, 80);
    Node2 b = labelled(g, g.createNode(), "b", 60, 20, 30, 20);
    Node2 c = labelled(g, g.createNode(), "c", 100, 50, 30, 20);
    labelled(g, g.createNode(), "d", 300, 0, 30, 20);
    // The folder node F carries its own child graph, in which e and f are joined by one edge.
    Canvas inner = (Canvas) labelled(g, groups.createFolderNode(g), "F", 400, 0, 30, 20).getChildGraph();
    inner.createEdge(labelled(inner, inner.createNode(), "e", 0, 0, 30, 20), labelled(inner, inner.createNode(), "f", 50, 0, 30, 20));
    // After these two moves G1 holds a and G2, and G2 holds b and c.
    groups.moveNodes(new NodeList(new Node2[] {a, g2}), g1);
    groups.moveNodes(new NodeList(new Node2[] {b, c}), g2);
    Path in = dir.resolve("in.graphml");
    try (OutputStream out = Files.newOutputStream(in)) {
      new GraphMLHandler().write(g, out);
    }
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    assertEquals(0, LayoutExample.run(new String[] {in.toString(), dir.resolve("out.graphml").toString()},
        new PrintStream(printed, true), System.err));
    // The report adds an in clause naming the parent group, so the line printed just before c's,
    // b's line, ends with in G2.
    assertTrue(printed.toString().contains(" in G2" + System.lineSeparator() + "c at "), printed.toString());

    Canvas back = new Canvas();
    // A fresh registry over back is needed to query the group structure that reading restored.
    NodePainterRegistry read = new NodePainterRegistry(back);
    try (InputStream file = Files.newInputStream(dir.resolve("out.graphml"))) {
      new GraphMLHandler().read(back, file);
    }
    List<String> nesting = new java.util.ArrayList<>();
    for (Node2 n : back.getNodeArray()) {
      Node2 p = read.getParentNode(n);
      nesting.add(back.getNodeObject(n).getLabelText() + (p == null ? "" : " in " + back.getNodeObject(p).getLabelText()));
    }
    // Node order and parents survive the round trip, while d and F stay at top level.
    assertEquals(List.of("G1", "a in G1", "G2 in G1", "b in G2", "c in G2", "d", "F"), nesting);
    // Index 2 is G2 in that order, and it is still a group node after reading.
    assertTrue(read.isGroupNode(back.getNodeArray()[2]));
    // F, the seventh node, comes back as a folder with its inner graph, both of its nodes and its
    // edge.
    Canvas folder = (Canvas) back.getNodeArray()[6].getChildGraph();
    assertEquals(List.of("e", "f"), List.of(folder.getNodeObject(folder.getNodeArray()[0]).getLabelText(), folder.getNodeObject(folder.getNodeArray()[1]).getLabelText()));
    assertEquals(1, folder.edgeCount());
  }

  @Test
  void edgeIdsAreUniqueAcrossFolders(@TempDir Path dir) throws Exception {
    Path in = dir.resolve("in.graphml");
    // The file is written by hand: neither edge has an id, and each is the first edge of its own
    // graph, one inside the folder and one at top level.
    Files.writeString(in, "<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\"><graph id=\"G\" edgedefault=\"directed\">"
        + "<node id=\"a\"/><node id=\"b\"/><node id=\"F\"><graph id=\"F:\" edgedefault=\"directed\" folder=\"true\">"
        + "<node id=\"F::p\"/><node id=\"F::q\"/><edge source=\"F::p\" target=\"F::q\"/></graph></node>"
        + "<edge source=\"a\" target=\"b\"/></graph></graphml>");
    assertEquals(0, LayoutExample.run(new String[] {in.toString(), dir.resolve("out.graphml").toString()},
        new PrintStream(new ByteArrayOutputStream(), true), System.err));
    String out = Files.readString(dir.resolve("out.graphml"));
    // The folder edge gets an id prefixed by its folder node's id n2, which keeps it apart from
    // the top-level e0.
    assertTrue(out.contains("<edge id=\"n2::e0\" source=\"n2::n0\"") && out.contains("<edge id=\"e0\" source=\"n0\""), out);
    // Running the output through again gives the identical file, so the written ids and nesting
    // read back unchanged.
    assertEquals(0, LayoutExample.run(new String[] {dir.resolve("out.graphml").toString(), dir.resolve("again.graphml").toString()},
        new PrintStream(new ByteArrayOutputStream(), true), System.err));
    assertEquals(out, Files.readString(dir.resolve("again.graphml")));
  }

  /**
   * Gives n an fv with the box and label, and returns n so calls can nest inside createEdge.
   */
  private static Node2 labelled(Canvas g, Node2 n, String label, double x, double y, double w, double h) {
    fv r = new fv();
    r.setLocation(x, y);
    r.setSize(w, h);
    r.setLabelText(label);
    g.setNodeObject(n, r);
    return n;
  }

  /**
   * Reads a GraphML file into a new Canvas.
   */
  private static Canvas read(Path file) throws Exception {
    Canvas c = new Canvas();
    try (InputStream in = Files.newInputStream(file)) {
      new GraphMLHandler().read(c, in);
    }
    return c;
  }

  /**
   * Gives the x of the i-th node in the canvas's node array order.
   */
  private static double x(Canvas c, int i) {
    GraphObject o = c.getNodeObject(c.getNodeArray()[i]);
    return o.getX();
  }
}
