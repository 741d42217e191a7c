/*
 * Computes a group's bounds as the box around an ellipse. The ellipse starts as a 1-by-1 ellipse
 * whose frame begins at the centre of the inherited bounds. It is grown to cover each member's
 * four layout corners, or the points from the member's NodeGroupProvider when that data map gives
 * a non-empty list. The resulting box goes through the inherited adjustBounds.
 */
package app.layout.grouping;

import app.graph.DataMap;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.Node2;
import core.geom.ArrowStyle;
import app.layout.NodeLayout2;
import app.layout.CoreLayoutGraph;
import app.layout.wrap.BaseGroupBoundsCalculator;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class EllipseGroupBoundsCalculator extends BaseGroupBoundsCalculator
{
	public static final Object SHAPE_POINT_PROVIDER_KEY = "y.layout.organic.EllipticalGroupBoundsCalculator#SHAPE_POINT_PROVIDER_DPKEY";

	public Rectangle2D calculateBounds(CoreLayoutGraph graph, Node2 representativeNode, NodeList nodes)
	{
		boolean _Bb = OrganicLayouter.bailOut;
		// May be null; then every member falls back to its corner points.
		DataMap spp = graph.getDataMap(SHAPE_POINT_PROVIDER_KEY);

		Rectangle2D r = super.calculateBounds(graph, representativeNode, nodes);

		Ellipse2D.Double ellipse = new Ellipse2D.Double(r.getCenterX(), r.getCenterY(), 1, 1);
		NodeCursor nc = nodes.nodes();
		while (nc.isValid())
		{
			NodeGroupProvider ngp;
			// The assignment inside the condition fetches the provider once and tests it in the
			// same step.
			if (spp != null && (ngp = (NodeGroupProvider) spp.get(nc.node())) != null)
			{
				List points = ngp.getPoints(graph, nc.node());
				if (points != null && !points.isEmpty())
				{
					for (int i = 0; i < points.size(); i++)
					{
						ArrowStyle point = (ArrowStyle)points.get(i);
						growToInclude(ellipse, point.x, point.y);
						// A bailout breaks out of the points loop and then out of the member loop.
						if (_Bb)
						{
							break;
						}
					}
					if (_Bb)
					{
						break;
					}

					// Advancing here and continuing skips the corner step, so a member with points
					// contributes only those points.
					nc.next();
					continue;
				}
			}

			NodeLayout2 nl = graph.getLayout(nc.node());
			growToInclude(ellipse, nl.getX(), nl.getY());
			growToInclude(ellipse, nl.getX() + nl.getWidth(), nl.getY());
			growToInclude(ellipse, nl.getX(), nl.getY() + nl.getHeight());
			growToInclude(ellipse, nl.getX() + nl.getWidth(), nl.getY() + nl.getHeight());
			nc.next();
			if (_Bb)
			{
				break;
			}
		}
		return adjustBounds(graph, representativeNode, nodes, ellipse.getBounds2D());
	}

	/**
	 * Keeps the centre fixed and scales both semi-axes by nl, the point's normalised distance, so
	 * the point lands on the boundary. For a=b=0.5 centred at (0,0) and the point (2,0): nl=4,
	 * dx=dy=1.5, and the frame grows to 4x4 with semi-axis 2. Both axes must be non-zero.
	 */
	void growToInclude(Ellipse2D.Double ellipse, double x, double y)
	{
		if (!ellipse.contains(x, y))
		{
			double a = ellipse.getWidth() / 2;
			double b = ellipse.getHeight() / 2;
			double cx = ellipse.getCenterX();
			double cy = ellipse.getCenterY();

			double nx = (x - cx) / a;
			double ny = (y - cy) / b;

			double nl = Math.sqrt(nx * nx + ny * ny);

			double dx = a * (nl - 1);
			double dy = b * (nl - 1);

			ellipse.setFrame(ellipse.getX() - dx, ellipse.getY() - dy,
					ellipse.getWidth() + 2 * dx, ellipse.getHeight() + 2 * dy);
		}
	}
}
