/*
 * Wraps another node painter and draws group decorations over its output. One is an icon picked by
 * the node's group state, painted directly or alpha-blended through an offscreen image. The other
 * is an optional preview of the group's child graph, scaled to fit inside the node's insets. A
 * single cached NodeStyle serves every item: styleFor rebinds its owner and icon on each call, and
 * paintGroupIcon holds the painter's lock while using it. Hit testing adds the node's label area
 * to the delegate's test.
 */
package app.treeview;

import app.nodes.Canvas;
import app.nodes.DefaultNodePainter;
import app.nodes.GraphObject;
import app.nodes.HandleContext;
import app.nodes.HandleOptions;
import app.nodes.NodeContext;
import app.nodes.NodeDrawer;
import app.nodes.NodeHandleBase;
import app.nodes.NodeHitTester;
import app.nodes.NodeLabelPainter;
import app.nodes.NodeOverlayPainter;
import app.nodes.NodePainter;
import app.nodes.NodeStyle;
import app.nodes.RenderingKeys;

import core.geom.Bounds;
import app.geom.Insets2D;
import app.graph.Graph2;
import app.graph.Node2;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * Paints a simple group state icon on node realizers that are instances of
 * {@link GroupNodeHost} and extends the hit-test behavior of the delegate to
 * cover the node's label.
 * The icon can be defined separately for expanded and collapsed
 * groups respectively.
 */
public class GroupNodePainter implements NodePainter,
        NodeLabelPainter,
        NodeOverlayPainter,
        NodeHitTester {
    /**
     * getStateAlpha reads a NodeContext attribute under this same string, and an AlphaProvider
     * stored there sets the icon's opacity.
     */
    public final static String GROUP_STATE_STYLE_KEY =
            "y.view.hierarchy.GroupNodePainter.GROUP_STATE_STYLE";
    private static final NodeStyle DEFAULT_STYLE = new GroupNodeRealizer().getLabelStyle(); //used for detecting default label styles
    private final NodePainter delegate;
    /**
     * Starts false, so the child-graph preview is not drawn until setStateIconsEnabled(true) is
     * called.
     */
    private boolean stateIconsEnabled;
    private boolean enabled = true;
    /**
     * styleFor compares these by identity on every call, so a setter's new icon takes effect on
     * the next paint or hit test.
     */
    private Icon expandedIcon = GroupIcons.EXPANDED_ICON;
    private Icon collapsedIcon = GroupIcons.COLLAPSED_ICON;
    //this style is used to paint the group state icon
    private NodeStyle cachedStyle;

    /**
     * Uses a DefaultNodePainter as the delegate.
     */
    public GroupNodePainter() {
        this(new DefaultNodePainter());
    }

    /**
     * The delegate is stored as given; paint and paintForeground call it unconditionally, so a
     * null delegate throws there.
     */
    public GroupNodePainter(NodePainter delegate) {
        this.delegate = delegate;
    }

    public NodePainter getDelegate() {
        return this.delegate;
    }

    /**
     * Order is delegate output, then the child-graph preview (only for hosts in group state with
     * state icons enabled), then the group icon on top.
     */
    public void paint(GraphObject item, Graphics2D g) {
        this.delegate.paint(item, g);
        if (item instanceof GroupNodeHost) {
            if (((GroupNodeHost)item).isGroupNode() && this.stateIconsEnabled) {
                this.paintStateIcon(item, g);
            }
        }
        this.paintGroupIcon(item, g, false);
    }

    public void paintForeground(GraphObject item, Graphics2D g) {
        this.delegate.paintForeground(item, g);
        this.paintGroupIcon(item, g, true);
    }

    /**
     * The lock covers both styleFor and the paint, because the returned style is the one shared
     * cachedStyle whose owner and icon styleFor rewrites on each call.
     */
    protected void paintGroupIcon(GraphObject item, Graphics2D g, boolean foreground) {
        synchronized (this) {
            NodeStyle style = this.styleFor(item);
            if (style == null) {
                return;
            }
            // A KEY_GROUP_ICONS hint set to VALUE_GROUP_ICONS_OFF suppresses the icon entirely; an
            // unset hint paints it.
            if (!RenderingKeys.VALUE_GROUP_ICONS_OFF.equals(g.getRenderingHint(RenderingKeys.KEY_GROUP_ICONS))) {
                float opacity = this.getStateAlpha(item);
                // Full opacity paints straight onto g and, unless NodePainterRegistry.flag is set,
                // returns here; zero or negative opacity paints nothing.
                if (opacity >= 1.0f) {
                    style.paint(g);
                    if (!NodePainterRegistry.flag) {
                        return;
                    }
                }
                // Partial opacity renders the style into an ARGB image (type 2) and draws that
                // image with a SRC_OVER composite (rule 3) at the given alpha.
                if (opacity > 0.0f) {
                    Bounds b = style.getBounds();
                    // Pixel span that covers every partially touched pixel, e.g. x 2.5 and width
                    // 10 give ceil(12.5) - floor(2.5) = 13 - 2 = 11.
                    int w = (int)Math.ceil(b.x + b.width) - (int)Math.floor(b.x);
                    int h = (int)Math.ceil(b.y + b.height) - (int)Math.floor(b.y);
                    BufferedImage img = new BufferedImage(w, h, 2);
                    Graphics2D gimg = img.createGraphics();
                    gimg.translate(- b.x, - b.y);
                    style.paint(gimg);
                    gimg.dispose();
                    // The composite and transform are restored afterwards so later painting on g
                    // is unaffected.
                    Composite comps = g.getComposite();
                    AffineTransform saved = g.getTransform();
                    g.translate(b.x, b.y);
                    g.setComposite(AlphaComposite.getInstance(3, opacity));
                    g.drawImage(img, 0, 0, null);
                    g.setTransform(saved);
                    g.setComposite(comps);
                }
            }
            return;
        }
    }

    /**
     * Items that are not NodeContexts, or that carry no AlphaProvider under the key, get 1.0, the
     * direct opaque path.
     */
    protected float getStateAlpha(GraphObject node) {
        if (node instanceof NodeContext) {
            Object object = ((NodeContext)node).getAttribute("y.view.hierarchy.GroupNodePainter.GROUP_STATE_STYLE");
            if (object instanceof AlphaProvider) {
                return ((AlphaProvider)object).getAlpha();
            }
        }
        return 1.0f;
    }

    /**
     * Returns without drawing when there is no registry or the group has no children.
     */
    protected void paintStateIcon(GraphObject node, Graphics2D g) {
        Node2 group = node.getNode();
        NodePainterRegistry registry = this.registryOf(group.getChildGraph());
        if (registry == null) {
            return;
        }
        if (!registry.hasChildren(group)) {
            return;
        }
        Canvas canvas = (Canvas)registry.childGraphOf(group);
        Insets2D insets = this.getStateInsets(node);
        // The content area is the node minus its insets. For a width of 100 with left and right
        // insets of 15, maxWidth is 70 and centerX is x + 50.
        double maxWidth = node.getWidth() - insets.left - insets.right;
        double maxHeight = node.getHeight() - insets.top - insets.bottom;
        double centerX = node.getX() + insets.left + 0.5 * maxWidth;
        double centerY = node.getY() + insets.top + 0.5 * maxHeight;
        if (node.getLabelCount() > 0) {
            NodeStyle labelStyle = node.getLabelStyle();
            if (labelStyle.hasLabel()) {
                // Only label position 1 shrinks the area, by the label's extent on one side. The
                // opposite edge stays fixed, because the center moves by half of what the size
                // loses.
                switch (labelStyle.getLabelPosition()) {
                    case 1: {
                        switch (labelStyle.getPlacement()) {
                            // These placements move the top edge down by getLabelWidth() and keep
                            // the bottom.
                            case 117: 
                            case 118: 
                            case 102: {
                                maxHeight -= (double)labelStyle.getLabelWidth();
                                centerY += 0.5 * (double)labelStyle.getLabelWidth();
                                if (!NodePainterRegistry.flag) break;
                            }
                            // These placements move the bottom edge up by getLabelWidth() and keep
                            // the top.
                            case 101: 
                            case 119: 
                            case 120: {
                                maxHeight -= (double)labelStyle.getLabelWidth();
                                centerY -= 0.5 * (double)labelStyle.getLabelWidth();
                                break;
                            }
                            // Placement 115 moves the left edge right by getLabelHeight(), and 116
                            // moves the right edge left by the same amount.
                            case 115: {
                                maxWidth -= (double)labelStyle.getLabelHeight();
                                centerX += 0.5 * (double)labelStyle.getLabelHeight();
                                if (!NodePainterRegistry.flag) break;
                            }
                            case 116: {
                                maxWidth -= (double)labelStyle.getLabelHeight();
                                centerX -= 0.5 * (double)labelStyle.getLabelHeight();
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
        // An area of 5 units or less in either direction is too small, and nothing is drawn.
        if (maxWidth <= 5.0 || maxHeight <= 5.0) {
            return;
        }
        AffineTransform at = g.getTransform();
        g.translate(centerX, centerY);
        Rectangle contentBounds = canvas.getContentBounds();
        // The factor fits the content into both dimensions. For example, a 70 by 40 area and 200
        // by 100 content give min(0.35, 0.4) = 0.35. The two translations place the content's
        // center on the area's center.
        double scalingAndZoomFactor = Math.min(maxWidth / contentBounds.getWidth(), maxHeight / contentBounds.getHeight());
        g.scale(scalingAndZoomFactor, scalingAndZoomFactor);
        g.translate(- contentBounds.getCenterX(), - contentBounds.getCenterY());
        // Multiplying by the existing transform's x scale turns this into an on-screen factor,
        // e.g. 0.35 at view zoom 2 gives 0.7, which is then compared with the KEY_DETAIL_ZOOM
        // hint.
        scalingAndZoomFactor *= at.getScaleX();
        Double zoom = (Double)g.getRenderingHint(RenderingKeys.KEY_DETAIL_ZOOM);
        NodeDrawer drawer = new NodeDrawer();
        // Full drawing runs when there is no detail-zoom hint or the on-screen factor exceeds it.
        if (zoom == null || scalingAndZoomFactor > zoom.doubleValue()) {
            drawer.draw(g, canvas);
            if (!NodePainterRegistry.flag) {
                g.setTransform(at);
                return;
            }
        }
        // Otherwise only details are drawn, and only when the factor is within four times of the
        // hint. With a hint of 1.0, a factor of 0.5 gives 2.0 and draws details, while 0.2 gives
        // 0.8 and draws nothing.
        if (4.0 * scalingAndZoomFactor > zoom.doubleValue()) {
            drawer.drawDetails(g, canvas);
        }
        g.setTransform(at);
    }

    /**
     * Non-host items get a 15-unit inset on every side.
     */
    protected Insets2D getStateInsets(GraphObject node) {
        if (node instanceof GroupNodeHost) {
            return ((GroupNodeHost)node).getInsets();
        }
        return new Insets2D(15.0, 15.0, 15.0, 15.0);
    }

    public Icon getExpandedIcon() {
        return this.expandedIcon;
    }

    public void setExpandedIcon(Icon icon) {
        this.expandedIcon = icon;
    }

    public Icon getCollapsedIcon() {
        return this.collapsedIcon;
    }

    public void setCollapsedIcon(Icon icon) {
        this.collapsedIcon = icon;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Never returns null. The style is created once, with placement 117 and full opacity, and
     * reused afterwards. Each call clears its owner, sets the icon for the item's state and binds
     * the style to the item before returning.
     */
    protected NodeStyle styleFor(GraphObject currentOwner) {
        boolean bl = NodePainterRegistry.flag;
        if (this.cachedStyle == null) {
            this.cachedStyle = new NodeStyle();
            this.cachedStyle.setPlacement((byte)117);
            this.cachedStyle.setOpacity(1.0);
        }
        this.cachedStyle.setOwner(null);
        // A host in group state gets expandedIcon, any other host gets collapsedIcon, and non-host
        // items get no icon. The icon is reassigned only when it differs.
        if (currentOwner instanceof GroupNodeHost) {
            if (((GroupNodeHost)currentOwner).isGroupNode()) {
                if (this.cachedStyle.getIcon() != this.expandedIcon) {
                    this.cachedStyle.setIcon(this.expandedIcon);
                    if (!bl) {
                        this.cachedStyle.setOwner(currentOwner);
                        return this.cachedStyle;
                    }
                }
                this.cachedStyle.setOwner(currentOwner);
                return this.cachedStyle;
            }
            if (this.cachedStyle.getIcon() != this.collapsedIcon) {
                this.cachedStyle.setIcon(this.collapsedIcon);
                if (!bl) {
                    this.cachedStyle.setOwner(currentOwner);
                    return this.cachedStyle;
                }
            }
            this.cachedStyle.setOwner(currentOwner);
            return this.cachedStyle;
        }
        if (this.cachedStyle.getIcon() != null) {
            this.cachedStyle.setIcon(null);
        }
        this.cachedStyle.setOwner(currentOwner);
        return this.cachedStyle;
    }

    protected NodePainterRegistry registryOf(Graph2 graph) {
        return NodePainterRegistry.forGraph(graph);
    }

    public boolean isStateIconsEnabled() {
        return this.stateIconsEnabled;
    }

    public void setStateIconsEnabled(boolean stateIconsEnabled) {
        this.stateIconsEnabled = stateIconsEnabled;
    }

    /**
     * Handles exist only for GroupNodeRealizer items whose icon contains the point; every other
     * case returns null.
     */
    public NodeHandleBase createHandle(GraphObject node, HandleContext context, double x, double y, HandleOptions options) {
        if (node instanceof GroupNodeRealizer) {
            return this.hitsStyle(node, x, y) ? new NodeHandle(this, node, context) : null;
        }
        return null;
    }

    /**
     * styleFor first binds the shared style to this node, so containsPoint tests this node's icon.
     */
    protected boolean hitsStyle(GraphObject node, double x, double y) {
        NodeStyle canvasNodeStyle = this.styleFor(node);
        return canvasNodeStyle != null && canvasNodeStyle.containsPoint(x, y);
    }

    /**
     * Applies group defaults only while the realizer's label style still matches DEFAULT_STYLE on
     * every compared property, so customized styles are left unchanged.
     */
    public void updateStyle(GraphObject node) {
        if (node instanceof GroupNodeRealizer) {
            NodeStyle ls = ((GroupNodeRealizer)node).getLabelStyle();
            if (ls != null && this.styleEquals(node, ls)) {
                this.applyDefaultStyle(node, ls);
            }
        }
    }

    /**
     * Properties are compared one by one with ==, or through sameValue for objects. The image,
     * icon paint and label count as equal when their classes match. The node argument plays no
     * part in the result.
     */
    protected boolean styleEquals(GraphObject node, NodeStyle otherStyle) {
        boolean bl = true;
        bl &= DEFAULT_STYLE.getShapeType() == otherStyle.getShapeType();
        bl &= DEFAULT_STYLE.getTransparency() == otherStyle.getTransparency();
        bl &= GroupNodePainter.sameValue(DEFAULT_STYLE.getFillPaint(), otherStyle.getFillPaint(), false);
        bl &= GroupNodePainter.sameValue(DEFAULT_STYLE.getBounds(), otherStyle.getBounds(), false);
        bl &= GroupNodePainter.sameValue(DEFAULT_STYLE.getFillColor(), otherStyle.getFillColor(), false);
        bl &= DEFAULT_STYLE.getOpacity() == otherStyle.getOpacity();
        bl &= DEFAULT_STYLE.getBorderColor() == otherStyle.getBorderColor();
        bl &= DEFAULT_STYLE.getLineWidth() == otherStyle.getLineWidth();
        bl &= GroupNodePainter.sameValue(DEFAULT_STYLE.getOutlineColor(), otherStyle.getOutlineColor(), false);
        bl &= DEFAULT_STYLE.getLabelWidth() == otherStyle.getLabelWidth();
        bl &= DEFAULT_STYLE.getIconGap() == otherStyle.getIconGap();
        bl &= GroupNodePainter.sameValue(DEFAULT_STYLE.getIcon(), otherStyle.getIcon(), false);
        bl &= GroupNodePainter.sameValue(DEFAULT_STYLE.getFont(), otherStyle.getFont(), false);
        bl &= DEFAULT_STYLE.getAlignment() == otherStyle.getAlignment();
        bl &= GroupNodePainter.sameValue(DEFAULT_STYLE.getTextColor(), otherStyle.getTextColor(), false);
        bl &= GroupNodePainter.sameValue(DEFAULT_STYLE.getImage(), otherStyle.getImage(), true);
        bl &= GroupNodePainter.sameValue(DEFAULT_STYLE.getTextPaint(), otherStyle.getTextPaint(), false);
        bl &= DEFAULT_STYLE.getLabelPosition() == otherStyle.getLabelPosition();
        bl &= GroupNodePainter.sameValue(DEFAULT_STYLE.getIconPaint(), otherStyle.getIconPaint(), true);
        bl &= GroupNodePainter.sameValue(DEFAULT_STYLE.getDecoration(), otherStyle.getDecoration(), false);
        bl &= DEFAULT_STYLE.getPlacement() == otherStyle.getPlacement();
        bl &= DEFAULT_STYLE.getAnchor() == otherStyle.getAnchor();
        bl &= GroupNodePainter.sameValue(DEFAULT_STYLE.getEffect(), otherStyle.getEffect(), false);
        bl &= GroupNodePainter.sameValue(DEFAULT_STYLE.getEffectColor(), otherStyle.getEffectColor(), false);
        bl &= GroupNodePainter.sameValue(DEFAULT_STYLE.getText(), otherStyle.getText(), false);
        bl &= GroupNodePainter.sameValue(DEFAULT_STYLE.getLabel(), otherStyle.getLabel(), true);
        bl &= DEFAULT_STYLE.getRotation() == otherStyle.getRotation();
        bl &= DEFAULT_STYLE.getLabelHeight() == otherStyle.getLabelHeight();
        if (NodePainterRegistry.flag) {
            Graph2.flag = !Graph2.flag;
        }
        return bl;
    }

    /**
     * Changes the passed style in place, so the realizer keeps the same style object with new
     * values.
     */
    protected void applyDefaultStyle(GraphObject node, NodeStyle style) {
        style.setPlacement((byte)102);
        style.setRoundness(16);
        style.setOutlineColor(Color.darkGray);
        style.setFillColor(Color.white);
        style.setBorderStyle((byte)2);
        style.setShapeType((byte)1);
        // The label style is made fully opaque here.
        style.setOpacity(1.0);
    }

    /**
     * With typesOnly, two distinct objects of the same class count as equal. Two nulls are equal,
     * and null never equals a non-null value.
     */
    private static boolean sameValue(Object first, Object other, boolean typesOnly) {
        if (typesOnly) {
            if (first != null) {
                first = first.getClass();
            }
            if (other != null) {
                other = other.getClass();
            }
        }
        return first == other || (first != null && first.equals(other));
    }

    /**
     * Without a hit-testing delegate, the bounds check is inclusive: a node at x 0 with width 10
     * is hit at x = 10. If the body misses, the label style's area is tried, but only when the
     * node has labels.
     */
    public boolean hits(GraphObject node, double x, double y) {
        if (this.delegate instanceof NodeHitTester) {
            if (((NodeHitTester)this.delegate).hits(node, x, y)) {
                return true;
            }
        } else if (x >= node.getX() && x <= node.getX() + node.getWidth() && y >= node.getY() && y <= node.getY() + node.getHeight()) {
            return true;
        }
        if (node.getLabelCount() > 0) {
            return node.getLabelStyle().containsPoint(x, y);
        }
        return false;
    }
}
