/*
 * Covers the editing helpers of the node canvas: a mode stack bound to a view, remove commands for
 * undo and redo, selection collection through group parents, point snapping and anchored bounds,
 * key-release listeners, a timed point animation, and registries that hand out named configuration
 * maps.
 */
package app.nodes;

import app.graph.Edge2;
import app.graph.Node2;
import app.graph.NodeList;
import app.treeview.NodePainterRegistry;
import core.geom.ArrowStyle;

import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CanvasEditingTest {
  @Test
  void modeStackBindsTheCurrentModeToTheViewAndPopRestoresThePrevious() {
    View view = new View();
    Model model = new Model();
    model.setViewSource(view);
    ModeController controller = new ModeController(model);
    List changes = new ArrayList();
    // Records the new mode from every mode change event.
    controller.addModeListener(e -> changes.add(e.getNewValue()));
    Mode base = new Mode();
    Mode edit = new Mode();
    controller.replaceMode(base);
    controller.pushMode(edit);
    // After replaceMode and then pushMode, only the pushed mode is attached to the view, and it
    // knows that view as its active one.
    assertEquals(Arrays.asList(edit), view.getModes());
    assertSame(view, edit.getActiveView());
    controller.popMode();
    assertSame(base, controller.getMode());
    assertEquals(Arrays.asList(base), view.getModes());
    // popMode brings base back as the only mode on the view; the three calls fired one event each.
    assertEquals(Arrays.asList(base, edit, base), changes);
  }

  @Test
  void removeCommandsPutBackAndTakeOutTheSameElements() {
    Canvas canvas = new Canvas();
    Node2 a = canvas.createNode();
    Node2 b = canvas.createNode();
    Edge2 e = canvas.createEdge(a, b);
    // The edge is removed before the command is built, so undo puts it back first and redo removes
    // it again.
    canvas.removeEdge(e);
    RemoveEdgeCommand edgeCommand = new RemoveEdgeCommand(canvas, e);
    edgeCommand.undo();
    assertTrue(canvas.contains(e));
    edgeCommand.redo();
    assertFalse(canvas.contains(e));

    canvas.removeNode(b);
    RemoveNodeCommand nodeCommand = new RemoveNodeCommand(canvas, b);
    nodeCommand.undo();
    assertTrue(canvas.contains(b));
    // Undo restores b, giving two nodes again.
    assertEquals(2, canvas.nodeCount());
    nodeCommand.redo();
    assertFalse(canvas.contains(b));
  }

  @Test
  void selectionCollectorSelectsAncestorsAndTheEdgesInsideTheSet() {
    Canvas canvas = new Canvas();
    NodePainterRegistry registry = new NodePainterRegistry(canvas);
    Node2 group = registry.createGroupNode(canvas);
    Node2 a = canvas.createNode();
    Node2 b = canvas.createNode();
    Node2 c = canvas.createNode();
    // a and b become children of group; c stays outside it.
    registry.setParentNode(new NodeList(new Node2[] {a, b}), group);
    Edge2 ab = canvas.createEdge(a, b);
    Edge2 ac = canvas.createEdge(a, c);

    SelectionCollector collector = new SelectionCollector(canvas);
    collector.collect(Arrays.asList(a, b));
    // Collecting a and b also selects their parent group and the edge ab, whose ends are both in
    // the set, but not ac, which leads to c.
    assertTrue(canvas.isNodeSelected(a) && canvas.isNodeSelected(b) && canvas.isNodeSelected(group));
    assertFalse(canvas.isNodeSelected(c));
    assertTrue(canvas.isEdgeSelected(ab));
    assertFalse(canvas.isEdgeSelected(ac));

    canvas.unselectAll();
    collector.setEnabled(false);
    // While disabled, collect still selects group, a's parent, but not a itself.
    collector.collect(Arrays.asList(a));
    assertTrue(canvas.isNodeSelected(group));
    assertFalse(canvas.isNodeSelected(a));
  }

  @Test
  void snappingMovesOntoTheNearPointOrFixesTheAnchorY() {
    PointSnapper snapper = new PointSnapper(10);
    snapper.addSnapPoint(new ArrowStyle(100, 100));
    SnapConstraint filter = snapper.createConstraint();
    Point2D.Double p = new Point2D.Double(95, 97);
    // (95, 97) lies about 5.8 from the snap point (100, 100), within the range of 10, so p is
    // moved onto it.
    assertEquals(3, filter.snap(new ArrowStyle(95, 97), p, (byte) 0));
    assertEquals(new Point2D.Double(100, 100), p);
    Point2D.Double far = new Point2D.Double(0, 0);
    // (0, 0) is over 140 away, so far stays put.
    assertEquals(1, filter.snap(new ArrowStyle(0, 0), far, (byte) 1));
    assertEquals(new Point2D.Double(0, 0), far);

    AnchoredEditMode mode = new AnchoredEditMode();
    mode.setAnchor(new ArrowStyle(50, 20));
    // The anchor is (50, 20).
    BoundsConstraint bounds = new BoundsConstraint(mode, 5, null);
    Point2D.Double q = new Point2D.Double(60, 33);
    assertEquals(2, bounds.snap(new ArrowStyle(60, 33), q, (byte) 0));
    // Snapping fixes q's y at the anchor's 20.
    assertEquals(20, q.y);
    assertTrue(bounds.accepts(null, new ArrowStyle(60, 20), (byte) 0));
    // (60, 20) on the anchor's row is accepted, but the anchor point itself is not.
    assertFalse(bounds.accepts(null, new ArrowStyle(50, 20), (byte) 0));
    bounds.snap(new ArrowStyle(60, 33), q, (byte) 2);
    // After a snap with flag 2, the same point is no longer accepted.
    assertFalse(bounds.accepts(null, new ArrowStyle(60, 20), (byte) 0));
  }

  @Test
  void keyListenersActOnReleaseOfTheirKeyAndLeaveOnceOff() {
    JPanel component = new JPanel();
    int[] triggered = {0};
    ShortcutKeys keys = new ShortcutKeys(component, KeyEvent.VK_F2) {
      public void trigger() {
        triggered[0]++;
        setEnabled(false);
      }
    };
    // Enabling installs the key listener that is read back below.
    keys.setEnabled(true);
    KeyEvent other = new KeyEvent(component, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_F3, KeyEvent.CHAR_UNDEFINED);
    component.getKeyListeners()[0].keyReleased(other);
    // Releasing F3 is ignored.
    assertEquals(0, triggered[0]);
    component.getKeyListeners()[0].keyReleased(new KeyEvent(component, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED));
    assertEquals(1, triggered[0]);
    // Releasing F2 triggers once, and trigger's setEnabled(false) removes the listener.
    assertEquals(0, component.getKeyListeners().length);

    int[] cancelled = {0};
    KeyCancelController cancel = new KeyCancelController(component, KeyEvent.VK_ESCAPE) {
      public void cancel() {
        cancelled[0]++;
      }
    };
    // The F2 listener is gone, so the cancel controller's listener is the only one, at index 0.
    cancel.setActive(true);
    cancel.setBusy(true);
    KeyEvent esc = new KeyEvent(component, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
    component.getKeyListeners()[0].keyReleased(esc);
    // While busy, Escape does not cancel.
    assertEquals(0, cancelled[0]);
    cancel.setBusy(false);
    component.getKeyListeners()[0].keyReleased(esc);
    assertEquals(1, cancelled[0]);
  }

  @Test
  void pointAnimationBlendsFromTheStartPositionToTheEnd() {
    double[] at = new double[2];
    PositionedElement target = new PositionedElement() {
      public Object getModel() {
        // getModel builds the current position on each call, so the animation starts from (0, 0).
        return new app.util.Point(at[0], at[1]);
      }

      public void setLocation(double x, double y) {
        at[0] = x;
        at[1] = y;
      }
    };
    int[] changed = {0};
    AnimationTimer timer = new AnimationTimer();
    PointAnimation animation = new PointAnimation(new app.util.Point(100, 40), target, timer, 1000, () -> changed[0]++);
    animation.start();
    // The first tick at 5000 starts the clock; at 5250 a quarter of the 1000 duration has passed,
    // giving (0.25 * 100, 0.25 * 40) = (25, 10).
    timer.tick(5000);
    timer.tick(5250);
    assertArrayEquals(new double[] {25, 10}, at, 1e-9);
    timer.tick(6000);
    assertArrayEquals(new double[] {100, 40}, at, 1e-9);
    assertFalse(animation.isRunning());
    // At 6000 the full duration is reached: the target sits at the end, the animation has stopped,
    // and the change callback has run three times.
    assertEquals(3, changed[0]);
  }

  @Test
  void registriesHandOutWhatWasRegisteredUnderAName() {
    RealizerConfigs configs = NodeContext.getImplementationsFactory();
    List updated = new ArrayList();
    NodeOverlayPainter overlay = updated::add;
    Map data = configs.createMap();
    data.put(NodePainter.class, new DefaultNodePainter());
    data.put(NodeOverlayPainter.class, overlay);
    configs.registerConfig("plain", data);
    // The painter registered under plain comes back for NodePainter; NodeSizer was never
    // registered and gives null.
    assertTrue(configs.getConfigFor("plain", NodePainter.class) instanceof DefaultNodePainter);
    assertNull(configs.getConfigFor("plain", NodeSizer.class));
    NodeContext node = new NodeContext();
    configs.setConfig(node, "plain");
    // setConfig passes the node to the registered overlay painter.
    assertEquals(Arrays.asList(node), updated);
    // An unknown name throws IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> configs.setConfig(node, "missing"));

    PortConfigRegistry ports = new PortConfigRegistry((RegistryAccessor) null);
    u4 handler = new u4() {
    };
    Map portData = ports.createMap();
    portData.put(u4.class, handler);
    ports.register("p", portData);
    FlagHolder port = new FlagHolder();
    // applyConfig records the name p on the port, and getPortValue returns the same handler
    // object.
    ports.applyConfig(port, "p");
    assertEquals("p", port.getConfigurationName());
    assertSame(handler, ports.getPortValue("p", u4.class));
    assertThrows(IllegalArgumentException.class, () -> ports.applyConfig(port, "q"));

    RoutingSettingsRegistry routing = new RoutingSettingsRegistry((Object) null);
    Map without = routing.buildDefaultSettings();
    without.remove(PathCalculator.class);
    // A settings map that lacks PathCalculator is refused.
    assertThrows(IllegalArgumentException.class, () -> routing.register("r", without));
    List attached = new ArrayList();
    Map settings = routing.buildDefaultSettings();
    settings.put(SettingsListener.class, (SettingsListener) attached::add);
    routing.register("r", settings);
    // BendHandler comes from the default settings; RouteFinder is absent and gives null.
    assertNotNull(routing.lookup("r", BendHandler.class));
    assertNull(routing.lookup("r", RouteFinder.class));
    SettingsLoader loader = new SettingsLoader();
    routing.attach(loader, "r");
    // attach hands the loader to the registered listener, names it r and leaves it not valid.
    assertEquals(Arrays.asList(loader), attached);
    assertEquals("r", loader.getSettingsName());
    assertFalse(loader.isValid());
  }
}
