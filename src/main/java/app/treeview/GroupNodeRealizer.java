/*
 * Keeps the state of a group node realizer: a minimum size, label insets, padding and a group
 * flag. Whenever the owner has a hierarchy, changes to bounds, insets or padding call
 * owner.hierarchy.updateBounds(this). A changing flag makes the next getNodeBounds call recompute
 * the bounds before it returns them. writeObject and readObject save and restore the fields in a
 * fixed order behind a leading version byte. Static helpers give package code direct access to the
 * private fields and to the inherited geometry.
 */
package app.treeview;

import core.geom.Insets2;
import app.nodes.CompositeNodeRealizer;
import app.nodes.DefaultNodePainter;
import app.nodes.GenericNodeRealizer;
import app.nodes.GraphObject;
import app.nodes.HierarchyNodeRealizer;
import app.nodes.NodeContext;
import app.nodes.NodeOwner;
import app.nodes.NodeSizes;
import app.nodes.RectangularNodeRealizer;
import app.nodes.RoundRectNodeRealizer;
import app.nodes.ShapeNodeRealizer;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class GroupNodeRealizer extends NodeContext implements GroupNodeHost {
	private boolean autoResize = true;
	private boolean expanded;
	/**
	 * Set by setBounds and setGroupNode. While true, and a hierarchy exists, getNodeBounds
	 * refreshes the bounds before answering.
	 */
	private boolean changing = false;
	private double minWidth = 100;
	private double minHeight = 80;
	
	/**
	 * Label insets, read by getLabelInsets. The padding fields below are the ones getInsets
	 * returns.
	 */
	private double insetLeft = 0;
	private double insetRight = 0;
	private double insetTop = 0;
	private double insetBottom = 0;
	private double paddingLeft = 15;
	private double paddingRight = 15;
	private double paddingTop = 15;
	private double paddingBottom = 15;
	/**
	 * Re-entry guard: a setBounds call made while the hierarchy update runs returns at once and
	 * changes nothing.
	 */
	private boolean inUpdate;
	
	private GroupHandleRealizer handleRealizer;
	
	public GroupNodeRealizer() {
		super();
		setAutoResize(true);
	}

	/**
	 * Creates a new realizer and initializes it with the values from <tt>h</tt>
	 * 
	 * @param h
	 *            the realizer to copy the values from
	 */
	public GroupNodeRealizer(GraphObject h) {
		super(h);
		
		// Group-specific fields are copied only from another GroupNodeRealizer. Any other source
		// supplies only what the base constructor takes.
		if (h instanceof GroupNodeRealizer) {
			copyDataFrom((GroupNodeRealizer) h);
		}
	}

	protected void copyDataFrom(NodeContext p_h) {
		// Auto-resize is off while the setters below run, then taken from the source. A source
		// that is not a GroupNodeRealizer leaves it off.
		setAutoResize(false);
		
		super.copyDataFrom(p_h);
		
		if (p_h instanceof GroupNodeRealizer) {
			GroupNodeRealizer h = (GroupNodeRealizer) p_h;
			setLabelInsets(h.getLabelInsets());
			setInsets(h.getInsets());
			setMinWidth(h.getMinWidth());
			setMinHeight(h.getMinHeight());
			
			// setGroupNode acts only when the value differs, so copying an equal state skips its
			// resize.
			setGroupNode(h.isGroupNode());
			setAutoResize(h.isAutoResize());
		}
	}

	/**
	 * Returns the default implementations map with the group decorator and
	 * the group painter registered for the supported realizer classes
	 */
	public static Map getImplementations() {
		// Builds a new map on each call. Three realizer classes share one decorator, and four
		// share one painter that wraps a default painter.
		Map p_re = getImplementationsFactory().createMap();
		
		DefaultNodePainter p_ndp = new DefaultNodePainter();
		GroupNodePainter p_hdp = new GroupNodePainter(p_ndp);
		GroupNodeDecorator p_dec = new GroupNodeDecorator();
		p_re.put(NodeRealizer.class, p_dec);
		p_re.put(CompositeNodeRealizer.class, p_dec);
		p_re.put(HierarchyNodeRealizer.class, p_dec);
		p_re.put(ShapeNodeRealizer.class, p_hdp);
		p_re.put(GenericNodeRealizer.class, p_hdp);
		p_re.put(RectangularNodeRealizer.class, p_hdp);
		p_re.put(RoundRectNodeRealizer.class, p_hdp);
		return p_re;
	}

	@Override
	public void setBounds(Rectangle2D rect) {
		if (inUpdate)
			return;
    
		// With a hierarchy, the node is marked changing and its bounds are recomputed. The given
		// rect is still passed to the base class afterwards.
		if (owner.hierarchy != null) {
			setChanging(true);
      
			try {
				inUpdate = true;
        
				owner.hierarchy.updateBounds(this);
			} finally {
				// Resetting in finally keeps later setBounds calls from being ignored if
				// updateBounds throws.
				inUpdate = false;
			}
		}
    
		super.setBounds(rect);
	}

	public boolean isAutoResize() {
		return autoResize;
	}

	public void setAutoResize(boolean autoResize) {
		this.autoResize = autoResize;
	}

	public boolean isGroupNode() {
		return expanded;
	}

	public boolean isChanging() {
		return changing;
	}

	public void setChanging(boolean changing) {
		this.changing = changing;
	}

	public double getMinWidth() {
		return minWidth;
	};

	public void setMinWidth(double minWidth) {
		this.minWidth = minWidth;
	}

	public double getMinHeight() {
		return minHeight;
	};

	public void setMinHeight(double minHeight) {
		this.minHeight = minHeight;
	}

	@Override
	public GraphObject createCopy(GraphObject context) {
		return new GroupNodeRealizer(context);
	}

	public void setGroupNode(boolean expanded) {
		// Setting the current value again neither resizes the node nor marks it changing.
		if (this.expanded != expanded) {
			this.expanded = expanded;
      
			if (expanded) {
				// On expanding, the minimums grow to at least the size provider's minimum. For
				// example, minWidth 100 with a provider minimum of 120 becomes 120, while a
				// provider minimum of 90 leaves it at 100.
				NodeSizes ninfo = getSizeProvider();
				if (ninfo != null) {
					double p_wd = ninfo.getMinimumSize().getMinWidth();
					double p_h = ninfo.getMinimumSize().getMinHeight();
					
					if (minWidth < p_wd)
						minWidth = p_wd;
					if (minHeight < p_h)
						minHeight = p_h;
				}
				
				// The current width and height are applied with the raised minimums.
				super.setNodeSize(width, height, minWidth, minHeight);
				
				if (NodePainterRegistry.flag) {
					minWidth = defaultWidth;
					minHeight = defaultHeight;
				}
			} else {
				// Collapsing puts the minimums back to the default width and height.
				minWidth = defaultWidth;
				minHeight = defaultHeight;
			}
      
			setChanging(true);
      
			updateSize();
		}
	}

	@Override
	public Rectangle2D.Double getNodeBounds() {
		// Bounds are recomputed only when the node is marked changing and a hierarchy exists.
		// Otherwise the base bounds are returned as they are.
		if (isChanging() && owner.hierarchy != null) {
			owner.hierarchy.updateBounds(this);
      
			updateSize();
		}
    
		return super.getNodeBounds();
	}
  
	public Insets2 getLabelInsets() {
		// A new object on each call, so changing the result does not touch these fields.
		return new Insets2(insetLeft, insetTop, insetRight, insetBottom);
	}

	public Insets2 getInsets() {
		return new Insets2(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

  
	public static NodeHandler createDefaultHandler() {
		return new DefaultNodeHandler();
	}
  
	/**
	 * The group handle realizer is created lazily and reused only while a hierarchy exists.
	 * Without a hierarchy the cached one is dropped and the base class's handle realizer is
	 * returned.
	 */
	public HandleRealizer getHandleRealizer() {
		if (owner.hierarchy != null) {
			if (handleRealizer == null)
				handleRealizer = new GroupHandleRealizer(this);
			return handleRealizer;
		} else {
			handleRealizer = null;
			return super.getHandleRealizer();
		}
	}

	public void setPadding(Insets insets) {
		setInsets(new Insets2(insets));
	}
	
	/**
	 * Sets the padding returned by getInsets, while setInsets(Insets) below sets the label insets
	 * instead.
	 */
	public void setInsets(Insets2 insets2) {
		paddingRight = insets2.right;
		paddingLeft = insets2.left;
		paddingTop = insets2.top;
		paddingBottom = insets2.bottom;
    
		if (owner.hierarchy != null) {
			owner.hierarchy.updateBounds(this);
		}
	}

	public void setInsets(Insets insets) {
		setLabelInsets(new Insets2(insets));
	}
	
	public void setLabelInsets(Insets2 insets2) {
		insetLeft = insets2.left;
		insetRight = insets2.right;
		insetBottom = insets2.bottom;
		insetTop = insets2.top;
		if (owner.hierarchy != null) {
			owner.hierarchy.updateBounds(this);
		}
	}
  
	public void readObject(ObjectInputStream in) 
		throws IOException, ClassNotFoundException {
		
		// Only format byte 0 is read, and any other value ends in InvalidDataException. The fields
		// are read in exactly the order writeObject writes them, so both methods must change
		// together.
		switch(in.readByte()) {
		case 0:
			super.readObject(in);
				
			autoResize = in.readBoolean();
			minHeight = in.readDouble();
			minWidth = in.readDouble();
			insetRight = in.readDouble();
			insetTop = in.readDouble();
			insetLeft = in.readDouble();
			insetBottom = in.readDouble();
			paddingRight = in.readDouble();
			paddingTop = in.readDouble();
			paddingLeft = in.readDouble();
			paddingBottom = in.readDouble();
			expanded = in.readBoolean();
				
			if (NodePainterRegistry.flag) {
				break;
			}
			return;
		}
		throw new app.io.InvalidDataException();
	}

	public void writeObject(ObjectOutputStream out) 
		throws IOException {
		
		// Writes the version byte first, then the base state, then the fields in the order
		// readObject expects.
		out.writeByte(0);
		super.writeObject(out);
		
		out.writeBoolean(autoResize);
		out.writeDouble(minHeight);
		out.writeDouble(minWidth);
		out.writeDouble(insetRight);
		out.writeDouble(insetTop);
		out.writeDouble(insetLeft);
		out.writeDouble(insetBottom);
		out.writeDouble(paddingRight);
		out.writeDouble(paddingTop);
		out.writeDouble(paddingLeft);
		out.writeDouble(paddingBottom);
		out.writeBoolean(expanded);
	}
  
	/**
	 * Static accessors for package code. Several of them return the same field under different
	 * names.
	 */
	static boolean readAutoResize(GroupNodeRealizer r) {
		return r.autoResize;
	}
  
	static NodeOwner getGraphOf(GroupNodeRealizer r) {
		return r.owner;
	}
  
	static NodeOwner getGraphFor(GroupNodeRealizer r) {
		return r.owner;
	}
  
	static NodeOwner getGraphForNode(GroupNodeRealizer r) {
		return r.owner;
	}
  
	/**
	 * These setters write the field directly, skip the hierarchy update that setLabelInsets
	 * performs, and return the value written.
	 */
	static double setInsetBottom(GroupNodeRealizer r, double bottom) {
		return r.insetBottom = bottom;
	}
  
	static double setInsetLeft(GroupNodeRealizer r, double left) {
		return r.insetLeft = left;
	}
  
	static double setInsetRight(GroupNodeRealizer r, double right) {
		return r.insetRight = right;
	}
  
	static double setInsetTop(GroupNodeRealizer r, double top) {
		return r.insetTop = top;
	}
  
	static boolean setAutoResizeOf(GroupNodeRealizer r, boolean autoResize) {
		return r.autoResize = autoResize;
	}
  

	static double getHeightCache(GroupNodeRealizer r) {
		return r.height;
	}
  
	static double getHeightOf(GroupNodeRealizer r) {
		return r.height;
	}
  
	static double getOuterHeight(GroupNodeRealizer r) {
		return r.height;
	}
  
	static double getOuterWidth(GroupNodeRealizer r) {
		return r.width;
	}
  
	static double getOuterX(GroupNodeRealizer r) {
		return r.x;
	}
  
	static double getOuterY(GroupNodeRealizer r) {
		return r.y;
	}
  
  
	static double getWidthCache(GroupNodeRealizer r) {
		return r.width;
	}
  
	static double getCachedMinX(GroupNodeRealizer r) {
		return r.defaultWidth;
	}
  
	static double getMinXOf(GroupNodeRealizer r) {
		return r.defaultHeight;
	}
  
	static double getCachedMinY(GroupNodeRealizer r) {
		return r.defaultHeight;
	}
  
	static double getMinYOf(GroupNodeRealizer r) {
		return r.defaultHeight;
	}
  
	static double getCachedWidth(GroupNodeRealizer r) {
		return r.width;
	}
}
