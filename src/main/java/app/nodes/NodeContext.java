/*
 * Keeps node realizer state on top of the GraphObject box: a shared realizer configuration, a
 * private attribute map, a context object and an optional size provider. Copies made through
 * createCopy or the copying constructor take over that data from a source NodeContext. Size
 * changes mark the bounds as invalid. writeObject and readObject move the box, default size,
 * colours and label text through a stream in one fixed order.
 */
package app.nodes;

import app.treeview.HandleRealizer;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A node realizer driven by a realizer configuration: box with minimum and default sizes,
 * attributes stored by key, and a link to its owner.
 */
public class NodeContext extends GraphObject {
  /**
   * One factory is shared by all instances, and every constructor starts from its default
   * configuration.
   */
  private static final RealizerConfigs IMPLEMENTATIONS = new RealizerConfigs(null);

  RealizerConfig config;
  /**
   * Each context gets its own owner link, and copyDataFrom leaves it alone.
   */
  protected final NodeOwner owner = new NodeOwner();
  protected double defaultWidth = 30.0;
  protected double defaultHeight = 30.0;
  private final Map attributes = new HashMap();
  private Object context;
  private NodeSizes sizeProvider;
  private boolean layoutValid;
  private boolean boundsValid;

  public NodeContext() {
    config = IMPLEMENTATIONS.getDefaultConfig();
  }

  public NodeContext(GraphObject o) {
    super(o);
    config = IMPLEMENTATIONS.getDefaultConfig();
    if (o instanceof NodeContext) {
      // Runs after the default configuration is set, so a NodeContext source replaces it while any
      // other GraphObject keeps the default.
      copyDataFrom((NodeContext) o);
    }
  }

  public static RealizerConfigs getImplementationsFactory() {
    return IMPLEMENTATIONS;
  }

  /**
   * Takes over configuration, attributes, context and size provider of the given context.
   */
  protected void copyDataFrom(NodeContext c) {
    config = c.config;
    // Entries are copied into this context's own map, so later puts on either side stay apart. The
    // values themselves and the config, context and size provider objects are shared.
    attributes.putAll(c.attributes);
    context = c.context;
    sizeProvider = c.sizeProvider;
    defaultWidth = c.defaultWidth;
    defaultHeight = c.defaultHeight;
  }

  public GraphObject createCopy(GraphObject context) {
    return new NodeContext(context);
  }

  public Object getAttribute(String key) {
    return attributes.get(key);
  }

  public void setAttribute(String key, Object value) {
    attributes.put(key, value);
  }

  /**
   * The same store as getAttribute.
   */
  public Object getValue(String key) {
    return attributes.get(key);
  }

  public Object getContext() {
    return context;
  }

  public void setContext(Object context) {
    this.context = context;
  }

  public NodeSizes getSizeProvider() {
    return sizeProvider;
  }

  public void setSizeProvider(NodeSizes sizeProvider) {
    this.sizeProvider = sizeProvider;
  }

  public void setBounds(Rectangle2D rect) {
    setLocation(rect.getX(), rect.getY());
    setSize(rect.getWidth(), rect.getHeight());
  }

  public Rectangle2D.Double getNodeBounds() {
    return new Rectangle2D.Double(x, y, width, height);
  }

  /**
   * Sets the size, raised to the given minimum where it falls below it.
   */
  public void setNodeSize(double width, double height, double minWidth, double minHeight) {
    // Example: setNodeSize(10, 50, 30, 30) gives a 30 by 50 box.
    setSize(Math.max(width, minWidth), Math.max(height, minHeight));
  }

  /**
   * Raises the size to what the size provider asks for, if there is one.
   */
  public void updateSize() {
    if (sizeProvider != null) {
      // Only grows the box: a 40 by 20 box with a minimum of 30 by 30 becomes 40 by 30.
      setSize(Math.max(width, sizeProvider.getMinimumSize().getMinWidth()), Math.max(height, sizeProvider.getMinimumSize().getMinHeight()));
    }
    invalidateBounds();
  }

  public HandleRealizer getHandleRealizer() {
    return new HandleRealizer(this);
  }

  public void setSize(double width, double height) {
    super.setSize(width, height);
    invalidateBounds();
  }

  public void invalidateLayout() {
    layoutValid = false;
  }

  public void invalidateBounds() {
    boundsValid = false;
  }

  public boolean isLayoutValid() {
    return layoutValid;
  }

  public boolean isBoundsValid() {
    return boundsValid;
  }

  /**
   * Format: version byte 0, box, default size, then the label text.
   */
  public void writeObject(ObjectOutputStream out) throws IOException {
    out.writeByte(0);
    out.writeDouble(x);
    out.writeDouble(y);
    out.writeDouble(width);
    out.writeDouble(height);
    out.writeDouble(defaultWidth);
    out.writeDouble(defaultHeight);
    out.writeObject(fillColor);
    out.writeObject(lineColor);
    out.writeUTF(getLabelCount() > 0 ? getLabelText() : "");
  }

  public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Any version byte but 0 ends the read with InvalidDataException before any field changes.
    if (in.readByte() != 0) {
      throw new app.io.InvalidDataException();
    }
    x = in.readDouble();
    y = in.readDouble();
    width = in.readDouble();
    height = in.readDouble();
    defaultWidth = in.readDouble();
    defaultHeight = in.readDouble();
    fillColor = (java.awt.Color) in.readObject();
    lineColor = (java.awt.Color) in.readObject();
    String text = in.readUTF();
    // An empty text read into a context that has no labels leaves it without one; in every other
    // case the text is set.
    if (text.length() > 0 || getLabelCount() > 0) {
      setLabelText(text);
    }
  }
}
