package app.layout.grouping;

import app.graph.DataMap;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.layout.CoreLayoutGraph;
import app.layout.CoreLayouter;
import app.layout.NodeLayout2;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Moves nodes apart so that no two overlap. Each node gets a box, its bounds grown by half the
 * spacing on every side. Boxes that overlap are first split between the two nodes where the mode
 * says so (see OverlapRemover), and a node whose box was narrowed moves to the middle of it. Then
 * the nodes are swept from top to bottom (SweepComparator) and a node that still overlaps a node
 * swept before it moves down below it. Nodes flagged in the graph's data map under
 * OrganicLayouter.FIXED_KEY come first in the sweep.
 */
public class NodeSpreader implements CoreLayouter
{
	private int mode;
	private int spacing = 10;
	private Rectangle[] boxes;
	private boolean[] first;

	public NodeSpreader()
	{
	}

	/**
	 * 0 splits an overlap where it is narrower than tall, 1 where the box centres lie further
	 * apart in x than in y, any other value by how the boxes meet.
	 */
	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public int getSpacing()
	{
		return spacing;
	}

	public void setSpacing(int spacing)
	{
		this.spacing = spacing;
	}

	static int getMode(NodeSpreader spreader)
	{
		return spreader.mode;
	}

	static Rectangle[] getBoxes(NodeSpreader spreader)
	{
		return spreader.boxes;
	}

	static boolean isFirst(NodeSpreader spreader, Node2 node)
	{
		return spreader.first[node.index()];
	}

	/**
	 * True when a starts above b and reaches into it from above.
	 */
	static boolean overlapsInY(Rectangle a, Rectangle b)
	{
		return a.y <= b.y && a.y + a.height > b.y;
	}

	public boolean canLayout(CoreLayoutGraph graph)
	{
		return graph != null;
	}

	public void doLayout(CoreLayoutGraph graph)
	{
		int n = graph.nodeCount();
		boxes = new Rectangle[n];
		first = new boolean[n];
		DataMap fixed = graph.getDataMap(OrganicLayouter.FIXED_KEY);
		List holders = new ArrayList();
		Node2[] nodes = new Node2[n];
		int half = spacing / 2;
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.advance())
		{
			Node2 v = nc.node();
			NodeLayout2 l = graph.getNodeLayout(v);
			Rectangle r = new java.awt.geom.Rectangle2D.Double(l.getX(), l.getY(), l.getWidth(), l.getHeight()).getBounds();
			r.grow(half, half);
			boxes[v.index()] = r;
			first[v.index()] = fixed != null && fixed.getBool(v);
			holders.add(new BoxHolder(v, r));
			nodes[v.index()] = v;
		}

		int[] widths = new int[n];
		for (int i = 0; i < n; i++)
		{
			widths[i] = boxes[i].width;
		}
		app.geom.PairWalker.walk(holders, new OverlapRemover(this));
		for (int i = 0; i < n; i++)
		{
			if (boxes[i].width != widths[i] && !first[i])
			{
				NodeLayout2 l = graph.getNodeLayout(nodes[i]);
				graph.setLocation(nodes[i], boxes[i].getCenterX() - l.getWidth() / 2, l.getY());
			}
		}

		Arrays.sort(nodes, new SweepComparator(this));
		List placed = new ArrayList();
		for (int i = 0; i < n; i++)
		{
			Node2 v = nodes[i];
			NodeLayout2 l = graph.getNodeLayout(v);
			double x = l.getX() - half;
			double y = l.getY() - half;
			double w = l.getWidth() + 2 * half;
			double h = l.getHeight() + 2 * half;
			boolean moved = true;
			while (moved)
			{
				moved = false;
				for (int k = 0; k < placed.size(); k++)
				{
					double[] p = (double[]) placed.get(k);
					if (x < p[0] + p[2] && p[0] < x + w && y < p[1] + p[3] && p[1] < y + h)
					{
						y = p[1] + p[3];
						moved = true;
					}
				}
			}
			placed.add(new double[]{x, y, w, h});
			graph.setLocation(v, x + half, y + half);
		}
	}
}
