/*
 * Tests for a table model laid out as a grid of rows and columns, covering its sizing, row moves
 * and fitting of canvas nodes into cells, a round trip of PaintStyle through object streams, and
 * how SelectionStyle and BorderPainter pick colours for plain and selected columns. The first and
 * last tests start from a default Table, whose grid has one row and one column. In the first test
 * the table is also placed on a Canvas as the object of a group node, so member nodes can be
 * fitted into its cells.
 */
package app.tabular.paint;

import app.graph.Node2;
import app.graph.NodeList;
import app.nodes.Canvas;
import app.nodes.GraphObject;
import app.nodes.NodeContext;
import app.nodes.PenStroke;
import app.treeview.NodePainterRegistry;
import core.geom.Insets2;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TableTest {
  @Test
  void gridAddsMovesAndFitsRowsAndColumns() {
    Table table = new Table();
    Group grid = table.getGrid();
    // A default table is 100 wide and 60 high. Each added column adds 100 and each added row adds
    // 60, as the next asserts show.
    assertEquals(100, table.getWidth());
    assertEquals(60, table.getHeight());
    Column second = grid.addColumn();
    assertEquals(200, table.getWidth());
    Row2 first = grid.getRow(0);
    // addRow(0) inserts before the existing row, so the list becomes [added, first]. moveRow then
    // puts it back at index 1.
    Row2 added = grid.addRow(0);
    assertEquals(120, table.getHeight());
    assertEquals(Arrays.asList(added, first), grid.getRows());
    ((Grid) grid).moveRow(added, 1);
    assertEquals(Arrays.asList(first, added), grid.getRows());
    assertEquals(2, grid.getLeafColumns().size());

    Canvas canvas = new Canvas();
    NodePainterRegistry registry = new NodePainterRegistry(canvas);
    Node2 tableNode = registry.createGroupNode(canvas);
    canvas.setNodeObject(tableNode, table);
    Node2 member = canvas.createNode();
    canvas.setLocation(member, 500, 5);
    // The member starts at (500, 5), outside both rows, and is made a child of the group node that
    // holds the table.
    registry.setParentNode(new NodeList(member), tableNode);
    ((Grid) grid).fitRow(member, added);
    // The expected y of 90 lies in the band of the second row, which spans 60 to 120 after the
    // reordering.
    assertEquals(200, canvas.getX(member));
    assertEquals(90, canvas.getY(member));
    ((Grid) grid).fitColumn(member, second);
    // The expected x of 150 is the middle of the second column's band, from 100 to 200.
    assertEquals(150, canvas.getX(member));
    assertSame(second, ((Grid) grid).getColumnAt(member));
    Row2 nested = added.addRow();
    // Once added has a child row, fitting a node into it is rejected, and getLeafRows lists the
    // nested row in its place.
    assertThrows(IllegalArgumentException.class, () -> ((Grid) grid).fitRow(member, added));
    assertEquals(Arrays.asList(first, nested), grid.getLeafRows());
  }

  @Test
  void paintStyleComesBackFromItsStream() throws Exception {
    // The arguments, in order, are stroke, colour, border colour, a null border stroke, highlight
    // colour and a last colour that is not checked after reading.
    PaintStyle style = new PaintStyle(new PenStroke(2, new float[] {3, 1}), Color.red, Color.blue, null, Color.green, Color.black);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    style.writeExternal(out);
    out.close();
    PaintStyle back = new PaintStyle();
    back.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    // The PenStroke comes back as a BasicStroke with its width of 2 and dash array {3, 1}.
    assertEquals(2, ((BasicStroke) back.getStroke(null)).getLineWidth());
    assertArrayEquals(new float[] {3, 1}, ((BasicStroke) back.getStroke(null)).getDashArray());
    assertEquals(Color.red, back.getColor(null));
    assertEquals(Color.blue, back.getBorderColor(null));
    assertNull(back.getBorderStroke(null));
    assertEquals(Color.green, back.getHighlightColor(null));
  }

  @Test
  void selectionStyleAndBorderPainterDrawTheColumns() {
    Table table = new Table();
    table.setFillColor(Color.orange);
    SelectionStyle wide = new SelectionStyle(true);
    NodeContext plain = new NodeContext();
    plain.setFillColor(Color.orange);
    // For a plain context, the wide style has no stroke, takes its highlight from the fill colour
    // and uses a 3 wide border.
    assertNull(wide.getStroke(plain));
    assertEquals(Color.orange, wide.getHighlightColor(plain));
    assertEquals(3, ((BasicStroke) wide.getBorderStroke(plain)).getLineWidth());
    table.getGrid().addColumn();
    ((Grid) table.getGrid()).setInsets(new Insets2(2, 0, 0, 0));
    assertEquals(Color.orange, wide.getColor(table));
    // On a table with two columns and a top inset, the colour is still the fill colour, but there
    // is no highlight, unlike the plain context above.
    assertNull(wide.getHighlightColor(table));

    BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    BorderPainter painter = new BorderPainter(null);
    for (int i = 0; i < 2; i++) {
      Column column = table.getGrid().getColumn(i);
      NodeContext part = new NodeContext();
      java.awt.geom.Rectangle2D b = Table.getColumnBounds(table, column);
      // Each column gets its own painting context at half its x and half its width, with the
      // column and both column styles set as attributes.
      part.setLocation(b.getX() / 2, 10);
      part.setSize(b.getWidth() / 2, 50);
      part.setAttribute(PainterUtils.COLUMN_KEY, column);
      part.setAttribute("y.view.tabular.TableNodePainter.COLUMN_STYLE", new PaintStyle(null, null, Color.red, null, null, null));
      part.setAttribute("y.view.tabular.TableNodePainter.COLUMN_SELECTION_STYLE", new PaintStyle(null, null, Color.blue, null, null, null));
      if (i == 1) {
        // Only the second column is selected before it is painted, so the two passes of the
        // painter take different style attributes.
        new TableSelection().setSelected(column, true);
      }
      painter.paint(part, g, new BasicStroke(1), false);
    }
    g.dispose();
    // the plain column's border takes the column style, the selected one the selection style
    assertEquals(Color.red.getRGB(), image.getRGB(1, 30));
    assertEquals(Color.blue.getRGB(), image.getRGB(101, 30));
  }
}
