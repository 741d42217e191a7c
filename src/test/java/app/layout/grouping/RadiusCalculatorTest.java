/*
 * RadiusCalculator reads each box's centre and size from LayoutData, adds an edge to edgeSet
 * between the copies of two overlapping boxes, and records each edge's length in an EdgeLengths
 * map and each copy's radius in a node map; refreshBoxes rereads the boxes so that a later
 * assignRadii sees their moves.
 */
package app.layout.grouping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph.ChainMap;
import app.graph.DataMap;
import app.graph.EdgeLengths;
import app.graph.Graph2;
import app.graph.Node2;
import org.junit.jupiter.api.Test;

class RadiusCalculatorTest {
  /**
   * A HashMap-backed EdgeLengths that keeps only objects and doubles; getDouble unboxes, so
   * reading a key that was never set throws NullPointerException, and the int and boolean
   * accessors drop writes and return 0 or false.
   */
  static final class Lengths implements EdgeLengths {
    final java.util.Map values = new java.util.HashMap();
    public Object get(Object key) { return values.get(key); }
    public void set(Object key, Object value) { values.put(key, value); }
    public void put(Object key, Object value) { set(key, value); }
    public int getInt(Object key) { return 0; }
    public void setInt(Object key, int value) { }
    public double getDouble(Object key) { return ((Double) values.get(key)).doubleValue(); }
    public void setDouble(Object key, double value) { values.put(key, Double.valueOf(value)); }
    public boolean getBool(Object key) { return false; }
    public void setBool(Object key, boolean value) { }
  }

  @Test
  void stretchFactorsOfOverlappingBoxesFollowTheirOwnNodes() {
    Graph2 g = new Graph2();
    Node2[] nodes = {g.createNode(), g.createNode(), g.createNode()};
    LayoutData data = new LayoutData(3);
    // boxes 0 and 1 overlap (heights 10 and 20, centres 5 apart); box 2 is far away and larger
    double[][] boxes = {{0, 0, 10, 10}, {0, 5, 10, 20}, {100, 0, 30, 30}};
    for (int i = 0; i < 3; i++) {
      data.centerX[i] = boxes[i][0];
      data.centerY[i] = boxes[i][1];
      data.widths[i] = boxes[i][2];
      data.heights[i] = boxes[i][3];
    }
    Graph2 edgeSet = new Graph2();
    Node2[] copies = {edgeSet.createNode(), edgeSet.createNode(), edgeSet.createNode()};
    ChainMap radii = g.createNodeMap();
    Lengths lengths = new Lengths();
    RadiusCalculator calc = new RadiusCalculator(data, edgeSet, copies, radii, lengths);
    calc.assignRadii();

    // The overlapping pair yields the only edge, with length 3.0, the same as copies[1]'s radius
    // and the maximum; the isolated copies[2] gets 1.0.
    assertEquals(3.0, calc.getMaxRadius());
    assertEquals(1, edgeSet.edgeCount());
    assertEquals(3.0, lengths.getDouble(edgeSet.firstEdge()));
    assertEquals(3.0, radii.getDouble(copies[1]));
    assertEquals(1.0, radii.getDouble(copies[2]));

    // after box 2 moves onto box 0, refreshing puts each box back on its own index
    data.centerX[2] = 0;
    data.centerY[2] = -5;
    data.widths[2] = 10;
    data.heights[2] = 20;
    // Box 2 now spans y -15 to 5 on x -5 to 5, meeting both other boxes, so after rereading and
    // assigning again edgeSet holds three edges and copies[2]'s radius rises to 3.0.
    calc.refreshBoxes();
    calc.assignRadii();
    assertEquals(3, edgeSet.edgeCount());
    assertEquals(3.0, radii.getDouble(copies[2]));
  }
}
