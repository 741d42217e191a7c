package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.Node2;
import app.graphml.io.GraphMLHandler;
import app.nodes.Canvas;
import app.nodes.GraphObject;
import app.nodes.fv;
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
    for (int i = 0; i < 4; i++) {
      fv r = new fv();
      r.setLocation(20 * i, 0);
      r.setSize(30, 20);
      r.setLabelText("N" + i);
      g.setNodeObject(g.createNode(), r);
    }
    Node2[] n = g.getNodeArray();
    g.getEdgeObject(g.createEdge(n[0], n[3])).addBend(40, 50);
    Path in = dir.resolve("in.graphml");
    try (OutputStream out = Files.newOutputStream(in)) {
      new GraphMLHandler().write(g, out);
    }
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    ByteArrayOutputStream errors = new ByteArrayOutputStream();

    // overlaps swept apart: the boxes end side by side
    assertEquals(0, LayoutExample.run(new String[] {in.toString(), dir.resolve("swept.graphml").toString()},
        new PrintStream(printed, true), new PrintStream(errors, true)));
    Canvas swept = read(dir.resolve("swept.graphml"));
    for (int i = 1; i < 4; i++) {
      assertEquals(30, x(swept, i) - x(swept, i - 1), 1e-9);
    }
    assertTrue(swept.getEdgeObject(swept.firstEdge()).getBends().isEmpty());
    assertTrue(printed.toString().startsWith("N0 at " + x(swept, 0) + ", 0.0 size 30.0 x 20.0"), printed.toString());

    // two columns: the nodes two a row, centred in their cells
    assertEquals(0, LayoutExample.run(new String[] {in.toString(), dir.resolve("grid.graphml").toString(), "grid", "2"},
        new PrintStream(printed, true), new PrintStream(errors, true)));
    Canvas grid = read(dir.resolve("grid.graphml"));
    assertEquals(List.of(0.0, 30.0, 0.0, 30.0), List.of(x(grid, 0), x(grid, 1), x(grid, 2), x(grid, 3)));
    assertEquals(20.0, grid.getNodeObject(grid.getNodeArray()[2]).getY());

    assertEquals(1, LayoutExample.run(new String[] {dir.resolve("none.graphml").toString(), dir.resolve("out.graphml").toString()},
        new PrintStream(printed, true), new PrintStream(errors, true)));
    assertEquals(2, LayoutExample.run(new String[] {in.toString(), dir.resolve("out.graphml").toString(), "grid", "0"},
        new PrintStream(printed, true), new PrintStream(errors, true)));
    assertTrue(errors.toString().contains("No file " + dir.resolve("none.graphml")), errors.toString());
  }

  @Test
  void theSweepLeavesNoTwoBoxesOverlapping(@TempDir Path dir) throws Exception {
    Canvas g = new Canvas();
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
        assertFalse(a.getX() < b.getX() + b.getWidth() && b.getX() < a.getX() + a.getWidth()
            && a.getY() < b.getY() + b.getHeight() && b.getY() < a.getY() + a.getHeight(), i + " overlaps " + j);
      }
    }
  }

  private static Canvas read(Path file) throws Exception {
    Canvas c = new Canvas();
    try (InputStream in = Files.newInputStream(file)) {
      new GraphMLHandler().read(c, in);
    }
    return c;
  }

  private static double x(Canvas c, int i) {
    GraphObject o = c.getNodeObject(c.getNodeArray()[i]);
    return o.getX();
  }
}
