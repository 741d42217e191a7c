/*
 * Tests for the tree view layer, which mirrors a Canvas and its groups and folders into a Swing
 * TreeModel. It also tests the group realizer and painter, dropping of tree rows onto other rows,
 * a toggling action and selection collection. TreeModelOwner turns registry and canvas changes
 * into TreeModelEvents. Several tests check those events by keeping a live JTree open while nodes
 * move, then comparing its expanded rows with those of a fresh JTree built on the same model. A
 * missed or misplaced event leaves the live tree's rows different from the fresh one's. The drop
 * helper goes through TreeTransferHandler.importData the way a drag does, using tree selection
 * paths.
 */
package app.treeview;

import app.graph.Node2;
import app.nodes.ActionContext;
import app.nodes.Canvas;
import app.nodes.GraphObject;
import app.nodes.GraphView;
import app.nodes.NodeSizes;
import core.geom.Insets2;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TreeViewTest {
  @Test
  void groupRealizerRaisesItsMinimumOnExpandingAndComesBackFromItsStream() throws Exception {
    GroupNodeRealizer r = new GroupNodeRealizer();
    // The provider offers 120 by 60. Once the realizer is a group node, its minimum height is
    // expected to be 80, which is 20 above the provider's value, while the width stays 120.
    r.setSizeProvider(() -> new NodeSizes.MinimumSize(120, 60));
    r.setGroupNode(true);
    assertEquals(120, r.getMinWidth());
    assertEquals(80, r.getMinHeight());
    r.setInsets(new Insets2(1, 2, 3, 4));
    r.setLabelInsets(new Insets2(5, 6, 7, 8));
    r.setLocation(10, 20);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    // Group flag, both insets, the minimum size and the location are written, then read into a new
    // realizer. The outer width and y of the copy must match the original.
    r.writeObject(out);
    out.close();
    GroupNodeRealizer back = new GroupNodeRealizer();
    back.readObject(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertTrue(back.isGroupNode());
    assertEquals(new Insets2(1, 2, 3, 4), back.getInsets());
    assertEquals(new Insets2(5, 6, 7, 8), back.getLabelInsets());
    assertEquals(120, back.getMinWidth());
    assertEquals(10, back.getX());
    assertEquals(r.getWidth(), GroupNodeRealizer.getOuterWidth(back));
    assertEquals(20, GroupNodeRealizer.getOuterY(back));

    ByteArrayOutputStream bad = new ByteArrayOutputStream();
    ObjectOutputStream badOut = new ObjectOutputStream(bad);
    // A stream holding only the single byte 7 is not a valid realizer payload, and reading it must
    // fail with InvalidDataException rather than give a half-filled realizer.
    badOut.writeByte(7);
    badOut.close();
    assertThrows(app.io.InvalidDataException.class, () -> new GroupNodeRealizer().readObject(new ObjectInputStream(new ByteArrayInputStream(bad.toByteArray()))));
  }

  @Test
  void groupPainterDrawsTheNodeAndItsStateIcon() {
    GroupNodeRealizer r = new GroupNodeRealizer();
    r.setLocation(10, 10);
    // The box spans 10 to 110 across and 10 to 90 down, so (60, 60) is inside the fill.
    r.setSize(100, 80);
    r.setFillColor(Color.yellow);
    BufferedImage image = new BufferedImage(130, 110, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    new GroupNodePainter().paint(r, g);
    g.dispose();
    assertEquals(Color.yellow.getRGB(), image.getRGB(60, 60));
    // the collapsed icon's plus sign at the top left corner
    assertEquals(Color.black.getRGB(), image.getRGB(18, 16));
    assertEquals(Color.white.getRGB(), image.getRGB(14, 13));
    // Hits include the right and bottom edges at (110, 90), one past the box at 10 plus 100. A
    // point at x 111 misses.
    assertTrue(new GroupNodePainter().hits(r, 110, 90));
    assertFalse(new GroupNodePainter().hits(r, 111, 90));
  }

  @Test
  void treeModelTellsItsListenersOfNodesAndBatches() {
    Canvas canvas = new Canvas();
    NodePainterRegistry registry = new NodePainterRegistry(canvas);
    TreeModelOwner model = new TreeModelOwner(registry);
    List seen = new ArrayList();
    // Each event is logged as a short string, so the whole order of events can be checked at once
    // against the expected list.
    model.addTreeModelListener(new TreeModelListener() {
      public void treeNodesChanged(TreeModelEvent e) {
        seen.add("changed");
      }

      public void treeNodesInserted(TreeModelEvent e) {
        seen.add("inserted " + e.getChildIndices()[0] + " " + e.getChildren()[0]);
      }

      public void treeNodesRemoved(TreeModelEvent e) {
        seen.add("removed " + e.getChildIndices()[0]);
      }

      public void treeStructureChanged(TreeModelEvent e) {
        seen.add("structure " + e.getTreePath().getLastPathComponent().getClass().getSimpleName());
      }
    });
    Node2 a = canvas.createNode();
    Node2 b = canvas.createNode();
    String names = "inserted 0 " + a + ",inserted 1 " + b;
    // Graph nodes and tree nodes map both ways through the registry. After the node is removed,
    // the mapping gives null.
    assertNotNull(NodePainterRegistry.toTreeNode(registry, a));
    assertSame(a, NodePainterRegistry.toGraphNode(registry, NodePainterRegistry.toTreeNode(registry, a)));
    // Between the TreeChange events with codes 10 and 11, the two node creations are not logged
    // one by one. The expected log has a single structure change on the root Canvas in their
    // place.
    registry.fireChange(new TreeChange(registry, (byte) 10, null, null));
    canvas.createNode();
    canvas.createNode();
    registry.fireChange(new TreeChange(registry, (byte) 11, null, null));
    canvas.removeNode(a);
    assertNull(NodePainterRegistry.toTreeNode(registry, a));
    // Removing a, the first child, is logged at index 0. Three children remain: b and the two
    // nodes created inside the batch.
    assertEquals(names + ",structure Canvas,removed 0", String.join(",", seen));
    assertEquals(3, model.getChildCount(model.getRoot()));
  }

  @Test
  void droppingTreeNodesOnAGroupPutsThemIntoIt() {
    Canvas canvas = new Canvas();
    NodePainterRegistry registry = new NodePainterRegistry(canvas);
    Node2 group = registry.createGroupNode(canvas);
    Node2 a = canvas.createNode();
    TreeModelOwner model = new TreeModelOwner(registry);
    JTree tree = new JTree(model);
    TreeTransferHandler handler = new TreeTransferHandler(registry);
    // The dragged path is captured in the Transferable first. The group is then made the
    // selection, which is where the test expects importData to put the node.
    tree.setSelectionPath(new TreePath(new Object[] {canvas, a}));
    java.awt.datatransfer.Transferable t = new PathTransferable(tree.getSelectionPaths());
    tree.setSelectionPath(new TreePath(new Object[] {canvas, group}));
    assertTrue(handler.importData(tree, t));
    assertSame(group, registry.getParentNode(a));
    assertEquals(1, model.getChildCount(group));
  }

  @Test
  void treeActionTogglesTheGroupUnderTheEvent() {
    Canvas canvas = new Canvas();
    NodePainterRegistry registry = new NodePainterRegistry(canvas);
    Node2 group = registry.createGroupNode(canvas);
    GroupNodeRealizer realizer = new GroupNodeRealizer();
    canvas.setNodeObject(group, realizer);
    GraphView view = new GraphView(canvas);
    // isActionEnabled is overridden to accept any object that contains the event point, so an
    // event at the realizer's centre acts on the group.
    TreeAction action = new TreeAction(realizer, view) {
      protected boolean isActionEnabled(GraphObject target, double x, double y) {
        return target.contains(x, y);
      }
    };
    // After one event at the centre, the realizer is a group node, the action reports itself
    // finished and the group node is selected on the canvas.
    action.actionPerformed(new ActionContext(500, realizer.getCenterX(), realizer.getCenterY()));
    assertTrue(realizer.isGroupNode());
    assertTrue(action.isFinished());
    assertTrue(canvas.isNodeSelected(group));
  }

  @Test
  void aTreeListeningFromTheStartFollowsMovesIntoGroupsAndRemovals() {
    Canvas canvas = new Canvas();
    NodePainterRegistry registry = new NodePainterRegistry(canvas);
    TreeModelOwner model = new TreeModelOwner(registry);
    JTree tree = new JTree(model);
    java.util.Map names = new java.util.HashMap();
    names.put(canvas, "ROOT");
    List seen = new ArrayList();
    // Each event is logged as its path of names, the child index and the child's name, for example
    // "removed /ROOT[2]=b".
    model.addTreeModelListener(new TreeModelListener() {
      private void tell(String what, TreeModelEvent e) {
        StringBuilder path = new StringBuilder(what + " ");
        for (Object o : e.getPath()) {
          path.append('/').append(names.get(o));
        }
        seen.add(path + "[" + e.getChildIndices()[0] + "]=" + names.get(e.getChildren()[0]));
      }

      public void treeNodesChanged(TreeModelEvent e) {
      }

      public void treeNodesInserted(TreeModelEvent e) {
        tell("inserted", e);
      }

      public void treeNodesRemoved(TreeModelEvent e) {
        tell("removed", e);
      }

      public void treeStructureChanged(TreeModelEvent e) {
      }
    });
    Node2 a = canvas.createNode();
    Node2 g = registry.createGroupNode(canvas);
    Node2 b = canvas.createNode();
    names.put(a, "a");
    names.put(g, "G");
    names.put(b, "b");
    expandAll(tree);
    seen.clear();
    // The root's children are a, G and b at indices 0 to 2, so b leaves the root at index 2 and
    // enters G at index 0.
    registry.moveNodes(new app.graph.NodeList(b), g);
    assertEquals(List.of("removed /ROOT[2]=b", "inserted /ROOT/G[0]=b"), seen);
    expandAll(tree);
    Node2 c = canvas.createNode();
    names.put(c, "c");
    canvas.removeNode(a);
    seen.clear();
    // At this point the root holds G and c, with b inside G. Removing G first lifts b to the root
    // at index 1, directly after G. Only then is G removed at index 0.
    canvas.removeNode(g);
    assertEquals(List.of("removed /ROOT/G[0]=b", "inserted /ROOT[1]=b", "removed /ROOT[0]=G"), seen);
    canvas.removeNode(c);
    canvas.createNode();
    assertRowsAsAFreshTree(tree, model);
    // Three rows remain: the root, b and the node just created.
    assertEquals(3, tree.getRowCount());

    // a group moved with its members into another group
    Node2 h = registry.createGroupNode(canvas);
    names.put(h, "H");
    registry.moveNodes(new app.graph.NodeList(b), h);
    Node2 k = registry.createGroupNode(canvas);
    names.put(k, "K");
    expandAll(tree);
    seen.clear();
    // The root holds the new node, H and K, so H leaves at index 1. Its member b is reported as
    // its own insert under H's new path, after H.
    registry.moveNodes(new app.graph.NodeList(h), k);
    assertEquals(List.of("removed /ROOT[1]=H", "inserted /ROOT/K[0]=H", "inserted /ROOT/K/H[0]=b"), seen);
    assertRowsAsAFreshTree(tree, model);
  }

  @Test
  void nodesMovedIntoAFolderAreToldAsMovesAndKeepTheirBoxes() {
    Canvas canvas = new Canvas();
    NodePainterRegistry registry = new NodePainterRegistry(canvas);
    Node2 f = registry.createFolderNode(canvas);
    Node2 k = canvas.createNode(10, 20, "k");
    Node2 m = canvas.createNode(50, 20, "m");
    TreeModelOwner model = new TreeModelOwner(registry);
    JTree tree = new JTree(model);
    List seen = new ArrayList();
    model.addTreeModelListener(new TreeModelListener() {
      public void treeNodesChanged(TreeModelEvent e) {
      }

      public void treeNodesInserted(TreeModelEvent e) {
        seen.add("inserted " + e.getPath().length + "[" + e.getChildIndices()[0] + "]");
      }

      public void treeNodesRemoved(TreeModelEvent e) {
        seen.add("removed " + e.getPath().length + "[" + e.getChildIndices()[0] + "]");
      }

      public void treeStructureChanged(TreeModelEvent e) {
      }
    });
    registry.setParentNode(new app.graph.NodeList(new Node2[] {k, m}), f);
    // Event paths of length 1 are under the root and those of length 2 are inside the folder. The
    // root starts as f, k, m, so k leaves at index 1 and then m, moved up, also leaves at index 1.
    // They enter the folder at indices 0 and 1.
    assertEquals(List.of("removed 1[1]", "inserted 2[0]", "removed 1[1]", "inserted 2[1]"), seen);
    // The moved nodes now live in the folder's child graph and keep their label there.
    Canvas inner = (Canvas) f.getChildGraph();
    assertEquals("k", inner.getNodeObject(k).getLabelText());
    assertEquals(-5.0, inner.getNodeObject(k).getX());
    inner.removeNode(k);
    expandAll(tree);
    // A removal inside the folder's own graph also reaches the tree, which leaves only m under f.
    assertEquals(List.of("[" + canvas + "]", "[" + canvas + ", " + f + "]", "[" + canvas + ", " + f + ", " + m + "]"), rows(tree));
  }

  @Test
  void aNodeInAGroupMovedIntoAFolderIsToldAsLeavingTheGroup() {
    Canvas canvas = new Canvas();
    NodePainterRegistry registry = new NodePainterRegistry(canvas);
    TreeModelOwner model = new TreeModelOwner(registry);
    JTree tree = new JTree(model);
    Node2 p = registry.createFolderNode(canvas);
    ((Canvas) p.getChildGraph()).createNode();
    Node2 g = registry.createGroupNode(canvas);
    Node2 g1 = canvas.createNode();
    Node2 g2 = canvas.createNode();
    Node2 b = canvas.createNode();
    canvas.createNode();
    registry.moveNodes(new app.graph.NodeList(new Node2[] {g1, g2}), g);
    expandAll(tree);
    // g2 leaves group g for a folder, so the tree has to report it as removed from under g rather
    // than from the root.
    registry.setParentNode(new app.graph.NodeList(g2), p);
    canvas.removeNode(b);
    assertRowsAsAFreshTree(tree, model);
  }

  @Test
  void aGroupMovedIntoAFolderTakesItsMembersAlong() {
    Canvas canvas = new Canvas();
    NodePainterRegistry registry = new NodePainterRegistry(canvas);
    TreeModelOwner model = new TreeModelOwner(registry);
    JTree tree = new JTree(model);
    Node2 p = registry.createFolderNode(canvas);
    Node2 h = registry.createGroupNode(canvas);
    Node2 k = registry.createGroupNode(canvas);
    Node2 h1 = canvas.createNode(10, 20, "h1");
    Node2 k1 = canvas.createNode();
    registry.moveNodes(new app.graph.NodeList(new Node2[] {k, h1}), h);
    registry.moveNodes(new app.graph.NodeList(k1), k);
    expandAll(tree);
    registry.setParentNode(new app.graph.NodeList(h), p);
    assertRowsAsAFreshTree(tree, model);
    // The six rows are the root, p, h, k, k1 and h1, so the members of h and the nested group k
    // moved along into p's graph.
    assertEquals(6, tree.getRowCount());
    assertEquals("h1", ((Canvas) p.getChildGraph()).getNodeObject(h1).getLabelText());
  }

  @Test
  void aGroupMovedOutToAnEnclosingFolderOrTheRootTakesItsMembersAlong() {
    Canvas canvas = new Canvas();
    NodePainterRegistry registry = new NodePainterRegistry(canvas);
    TreeModelOwner model = new TreeModelOwner(registry);
    JTree tree = new JTree(model);
    Node2 f = registry.createFolderNode(canvas);
    Node2 q = registry.createFolderNode(f.getChildGraph());
    Node2 c = registry.createGroupNode(canvas);
    registry.moveNodes(new app.graph.NodeList(new Node2[] {canvas.createNode(), canvas.createNode()}), c);
    registry.setParentNode(new app.graph.NodeList(c), q);
    expandAll(tree);
    registry.setParentNode(new app.graph.NodeList(c), f);
    expandAll(tree);
    // Six rows: root, f, q, c and c's two members. Moving c out of q up to f kept its members with
    // it.
    assertEquals(6, tree.getRowCount());
    canvas.reInsertNode(c);
    expandAll(tree);
    canvas.removeNode(c);
    assertRowsAsAFreshTree(tree, model);
    // Removing c lifts its two members to the root, which leaves root, f, q and the two members as
    // five rows.
    assertEquals(5, tree.getRowCount());
  }

  @Test
  void dropsIntoThemselvesLeaveAllAsItWasAndDropsOnTheRootRowOrATopNodeGoToTheRootGraph() {
    Canvas canvas = new Canvas();
    NodePainterRegistry registry = new NodePainterRegistry(canvas);
    TreeModelOwner model = new TreeModelOwner(registry);
    JTree tree = new JTree(model);
    TreeTransferHandler handler = new TreeTransferHandler(registry);
    Node2 top = canvas.createNode();
    Node2 p = registry.createGroupNode(canvas);
    Node2 p1 = canvas.createNode();
    Node2 f = registry.createFolderNode(canvas);
    Node2 qNode = registry.createFolderNode(f.getChildGraph());
    Canvas q = (Canvas) qNode.getChildGraph();
    Node2 x = q.createNode();
    Node2 c = registry.createGroupNode(q);
    Node2 c1 = q.createNode(10, 20, "c1");
    Node2 d = registry.createGroupNode(q);
    Node2 d1 = q.createNode();
    registry.moveNodes(new app.graph.NodeList(p1), p);
    registry.moveNodes(new app.graph.NodeList(c1), c);
    registry.moveNodes(new app.graph.NodeList(d1), d);
    expandAll(tree);
    List before = rows(tree);
    // The drops of p onto itself, of p1 onto its own group and of q onto its own folder must end
    // within five seconds and change nothing. The test also requires importData to return true for
    // each.
    assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> {
      assertTrue(drop(tree, handler, registry, p, p));
      assertTrue(drop(tree, handler, registry, p1, p));
      assertTrue(drop(tree, handler, registry, qNode, f));
    });
    expandAll(tree);
    assertEquals(before, rows(tree));
    assertSame(p, registry.getParentNode(p1));
    // drop takes the target first: x goes onto the root row, and group c goes onto the top-level
    // node top. Both end in the root graph.
    drop(tree, handler, registry, canvas, x);
    drop(tree, handler, registry, top, c);
    assertSame(canvas, x.getGraph());
    // c arrives in the root graph with its member c1, whose label comes along.
    assertSame(c, registry.getParentNode(c1));
    assertEquals("c1", canvas.getNodeObject(c1).getLabelText());
    q.removeNode(d);
    // Removing group d inside q leaves its member d1 in q's graph.
    assertSame(q, d1.getGraph());
    assertRowsAsAFreshTree(tree, model);
    // Ten rows: root, top, p, p1, f, q, d1, x, c and c1.
    assertEquals(10, tree.getRowCount());
  }

  @Test
  void nodesDroppedOntoAGroupOfAnotherGraphGoIntoItsGraphWithTheirBoxesAndIntoIt() {
    Canvas canvas = new Canvas();
    NodePainterRegistry registry = new NodePainterRegistry(canvas);
    TreeModelOwner model = new TreeModelOwner(registry);
    JTree tree = new JTree(model);
    TreeTransferHandler handler = new TreeTransferHandler(registry);
    Node2 alpha = canvas.createNode(10, 20, "alpha");
    Node2 rg = registry.createGroupNode(canvas);
    Node2 rg1 = canvas.createNode();
    Canvas inner = (Canvas) registry.createFolderNode(canvas).getChildGraph();
    Node2 i1 = inner.createNode(30, 40, "i1");
    Node2 gi = registry.createGroupNode(inner);
    Node2 i2 = inner.createNode(50, 60, "i2");
    Node2 gq = registry.createGroupNode(inner);
    registry.moveNodes(new app.graph.NodeList(rg1), rg);
    registry.moveNodes(new app.graph.NodeList(i2), gi);
    registry.moveNodes(new app.graph.NodeList(inner.createNode()), gq);
    // row dropped onto, node dropped, the group it ends in, that group's graph, the node's box centre
    Object[][] drops = {{rg, i1, rg, canvas, 30.0}, {rg1, i2, rg, canvas, 50.0}, {gq, alpha, gq, inner, 10.0}};
    for (Object[] d : drops) {
      Node2 n = (Node2) d[1];
      expandAll(tree);
      // The drops are done one after another on the same model. The tree is expanded before each
      // drop so the live tree has to follow every change.
      assertTrue(drop(tree, handler, registry, d[0], n));
      assertSame(d[2], registry.getParentNode(n));
      assertSame(d[3], n.getGraph());
      // Each expected centre is the x the node was created with, so the box keeps its position
      // when it changes graph. Dropping onto rg1 puts the node into rg1's group, rg.
      assertEquals(d[4], ((Canvas) d[3]).getNodeObject(n).getCenterX());
      assertRowsAsAFreshTree(tree, model);
    }
  }

  private static boolean drop(JTree tree, TreeTransferHandler handler, NodePainterRegistry registry, Object onto, Node2 dragged) {
    // getPathOf gives the full tree path of a node or of the root canvas, so drag source and
    // target are selected the same way a user's selection would be.
    tree.setSelectionPath(new TreePath(registry.getPathOf(dragged, true)));
    java.awt.datatransfer.Transferable t = new PathTransferable(tree.getSelectionPaths());
    tree.setSelectionPath(new TreePath(registry.getPathOf(onto, true)));
    // Returns whether the handler took the drop. Some callers ignore it and check the graph
    // instead.
    return handler.importData(tree, t);
  }

  /** The live tree, expanded, shows the rows of a fresh tree on the same model, expanded. */
  private static void assertRowsAsAFreshTree(JTree tree, TreeModelOwner model) {
    expandAll(tree);
    JTree fresh = new JTree(model);
    expandAll(fresh);
    assertEquals(rows(fresh), rows(tree));
  }

  private static void expandAll(JTree tree) {
    // getRowCount is read again on each pass, so rows shown by expanding are visited too, and the
    // whole tree ends up expanded.
    for (int r = 0; r < tree.getRowCount(); r++) {
      tree.expandRow(r);
    }
  }

  private static List rows(JTree tree) {
    List rows = new ArrayList();
    for (int r = 0; r < tree.getRowCount(); r++) {
      // Each row is recorded as its TreePath string, which lists the objects from the root down to
      // that row.
      rows.add(tree.getPathForRow(r).toString());
    }
    return rows;
  }

  @Test
  void collectingTheSelectionKeepsTheNodesSelectedBefore() {
    Canvas canvas = new Canvas();
    NodePainterRegistry registry = new NodePainterRegistry(canvas);
    Node2 a = canvas.createNode();
    canvas.createNode();
    Node2 g = registry.createGroupNode(canvas);
    canvas.setSelected(a, true);
    canvas.setSelected(g, true);
    SelectionManager manager = new SelectionManager();
    // The selected nodes come back in node order, and collecting does not clear the group's
    // selection.
    assertEquals(List.of(a, g), manager.collectSelected(registry));
    assertTrue(canvas.isNodeSelected(g));
  }

  @Test
  void collectingTheSelectionWalksFoldersInsideFolders() {
    Canvas canvas = new Canvas();
    NodePainterRegistry registry = new NodePainterRegistry(canvas);
    Node2 r1 = canvas.createNode();
    Canvas f = (Canvas) registry.createFolderNode(canvas).getChildGraph();
    Node2 f1 = f.createNode();
    Canvas f2 = (Canvas) registry.createFolderNode(f).getChildGraph();
    Node2 deep = f2.createNode();
    canvas.setSelected(r1, true);
    f.setSelected(f1, true);
    f2.setSelected(deep, true);
    // Selections in a folder and in a folder inside it are found too, in the order root, first
    // folder, nested folder.
    assertEquals(List.of(r1, f1, deep), new SelectionManager().collectSelected(registry));
  }
}
