package app.layout.order;

import app.graph.Edge2;
import app.graph.Graph2;
import app.graph.Node2;
import core.geom.ArrowStyle;
import java.util.HashMap;
import java.util.Map;

/**
 * A layered graph with a place per node: its size along the layer, and its position as the style
 * (x of its left side along the layer, y the depth, by which it is aligned). Nodes not placed
 * stand at (0, 0).
 */
public class LayerGraph extends Graph2
	{
	/**
	 * A value kept for a node while positions are worked out: the x its neighbors are drawn to.
	 */
	public static final class NodeValue
		{
		double value;

		public double value()
			{
			return value;
			}
		}

	private final Map styles = new HashMap();
	private final Map sizes = new HashMap();
	private final Map values = new HashMap();
	private final Map targetPositions = new HashMap();

	public double getSize(final Node2 n)
		{
		final Double size = (Double)sizes.get(n);
		return size == null ? 0 : size.doubleValue();
		}

	public void setSize(final Node2 n, final double size)
		{
		sizes.put(n, Double.valueOf(size));
		}

	public ArrowStyle getStyle(final Node2 n)
		{
		final ArrowStyle style = (ArrowStyle)styles.get(n);
		return style == null ? new ArrowStyle(0, 0) : style;
		}

	public void setStyle(final Node2 n, final ArrowStyle style)
		{
		styles.put(n, style);
		}

	/**
	 * Places the node's centre at x on the depth.
	 */
	public void setPosition(final Node2 n, final double x, final double depth)
		{
		setStyle(n, new ArrowStyle(x - getSize(n) / 2, depth));
		}

	public double getX(final Node2 n)
		{
		return getStyle(n).x;
		}

	public double getDepth(final Node2 n)
		{
		return getStyle(n).y;
		}

	/**
	 * The same as the depth: nodes of one depth are aligned.
	 */
	public double getAlignment(final Node2 n)
		{
		return getDepth(n);
		}

	public NodeValue getLayout(final Node2 n)
		{
		NodeValue v = (NodeValue)values.get(n);
		if (v == null)
			values.put(n, v = new NodeValue());
		return v;
		}

	/**
	 * The x where the edge meets its target.
	 */
	public double getTargetPosition(final Edge2 e)
		{
		final Double x = (Double)targetPositions.get(e);
		return x == null ? 0 : x.doubleValue();
		}

	public void setTargetPosition(final Edge2 e, final double x)
		{
		targetPositions.put(e, Double.valueOf(x));
		}
	}
