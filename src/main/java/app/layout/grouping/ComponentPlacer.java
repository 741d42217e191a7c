/*
 * Splits the graph into node sets with matching edge groups, lays out each set alone, and
 * collapses it into its first node. placeNodes rebuilds one set at a time in the emptied graph,
 * runs the angle tracker on it, and records its box in boundsMap. It then resizes that first node
 * to the box and clears the graph. applyForces must come after placeNodes, since it reads the same
 * groups, nodeSets, boundsMap and spacer fields. It moves and rotates each set back to where its
 * representative was placed, then disposes the map and nulls those fields.
 */
package app.layout.grouping;

import app.graph.EdgeCursor;
import app.graph.Edge2;
import app.graph.ChainMap;
import app.graph.EdgeUpdate;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeList;
import core.geom.ArrowStyle;
import core.geom.CoreYDimension;
import app.util.EdgeSpacer;
import app.layout.support.AngleTracker;
import app.layout.CoreLayoutGraph;
import app.calbetia.GroupFinder;

import java.awt.Rectangle;

class ComponentPlacer
{
	CoreLayoutGraph graph;

	EdgeUpdate[] groups;
	NodeList[] nodeSets;
	/**
	 * Keyed by each set's first node; the stored rectangle keeps the set's bounding-box origin but
	 * is resized to that node's original width and height.
	 */
	ChainMap boundsMap;
	EdgeSpacer spacer;

	boolean dirty = false;
	
	ComponentPlacer(CoreLayoutGraph graph)
	{
		this.graph = graph;
	}

	void placeNodes()
	{
		// The flag is read once here, so a change during the method is not seen; when it is set,
		// the loops stop early.
		boolean _Bb = OrganicLayouter.bailOut;
		boundsMap = graph.createNodeMap();
		spacer = new EdgeSpacer(graph);
		nodeSets = GroupFinder.nodeGroups(graph);
		groups = GroupFinder.edgeGroups(graph, nodeSets);
		AngleTracker angleTracker = new AngleTracker();

		boolean allReachable = (nodeSets.length == 1) && nodeSets[0].size() == graph.nodeCount();
		if (allReachable)
		{
			angleTracker.setAngle(360);
			if (_Bb)
			{
				angleTracker.setAngle(360);
			}
		}
		else
		{
			angleTracker.setAngle(360);
		}

		spacer.begin();
		for (int j = 0; j < groups.length; ++j)
		{
			// Only the current group's edges and their end nodes are present, so the tracker lays
			// out this set alone.
			fixEdgeEndpoints(groups[j].edges());
			// A set with no edges would otherwise be missing from the graph, so its first node is
			// put back on its own.
			if (!graph.containsNode(nodeSets[j].firstNode()))
			{
				graph.reInsertNode(nodeSets[j].firstNode());
			}
			angleTracker.apply(graph);
			Node2 node = nodeSets[j].firstNode();
			CoreYDimension size = graph.getSize(node);
			// The set's box becomes the first node's size, while the rectangle keeps the box
			// origin and takes the node's old size. For example, a 200x100 box at (10,5) and a
			// 30x20 node give node size 200x100 and a stored rectangle (10,5,30,20).
			Rectangle rect = graph.getBoundingBox();
			graph.setSize(node, rect.width, rect.height);
			rect.setSize((int) size.getWidth(), (int) size.getHeight());
			if (_Bb)
			{
				break;
			}
			boundsMap.set(node, rect);
			// clear the graph before the next component is inserted
			while (!graph.isEmpty())
			{
				graph.removeNode(graph.firstNode());
				if (_Bb)
				{
					break;
				}
			}
			if (_Bb)
			{
				break;
			}
		}

		spacer.restore();
		// With the graph restored, every node but the first of each set is removed through the
		// spacer. The first node, sized to its set's box, stays as the set's representative.
		for (int j = 0; j < nodeSets.length; ++j)
		{
			NodeCursor nc = nodeSets[j].nodes();
			if (nc.isValid())
			{
				// Skips the first node so that it stays in the graph.
				nc.node();
				nc.next();
				while (nc.isValid())
				{
					spacer.remove(nc.node());
					nc.next();
					if (_Bb)
					{
						return;
					}
				}
			}
			if (_Bb)
			{
				return;
			}
		}
	}

	void releaseSpacer()
	{
		if (spacer != null)
		{
			spacer.restore();
		}
	}
	
	void applyForces()
	{
		releaseSpacer();

		// Stores group index plus one, so 0 marks a node in no set; sets 0 and 1 are stored as 1
		// and 2. Node indices must be below nodeCount.
		int[] nodeToGroup = new int[graph.nodeCount()];
		for (int groupIndex = 0; groupIndex < nodeSets.length; groupIndex++)
		{
			NodeCursor nc = nodeSets[groupIndex].nodes();
			while (nc.isValid())
			{
				nodeToGroup[nc.node().index()] = groupIndex + 1;
				nc.next();
			}
		}

		for (int groupIndex = 0; groupIndex < nodeSets.length; groupIndex++)
		{
			NodeList nodes = nodeSets[groupIndex];
			Node2 currentNode = nodes.firstNode();
			ArrowStyle center = graph.getCenter(currentNode);
			Rectangle nodeBounds = (Rectangle) boundsMap.get(currentNode);
			CoreYDimension size = graph.getSize(currentNode);
			// Top-left corner of the representative as placed by the later layout.
			double nodeX = center.getX() - 0.5 * size.getWidth();
			double nodeY = center.getY() - 0.5 * size.getHeight();
			double minX = nodeBounds.x;
			double minY = nodeBounds.y;

			// Offset from the recorded box origin to that corner. With the centre at (100,50),
			// size 200x100 and box origin (10,5), the top-left is (0,0) and the offset is
			// (-10,-5).
			double diffX = nodeX - minX;
			double diffY = nodeY - minY;
			// Restores the node's original size, which placeNodes saved in the rectangle.
			graph.setSize(currentNode, nodeBounds.width, nodeBounds.height);
			// Puts the representative at the origin, which the rotation about (0,0) leaves fixed.
			graph.setCenter(currentNode, 0.0, 0.0);
			int group = nodeToGroup[currentNode.index()];

			// sum of the unit vectors from neighbours in other components towards this node
			double dx = 0.0;
			double dy = 0.0;
			EdgeCursor ec = currentNode.edges();
			while (ec.isValid())
			{
				Node2 opposite = ec.edge().opposite(currentNode);
				int otherGroup = nodeToGroup[opposite.index()];
				if (otherGroup != group)
				{
					// The unit vector runs from the neighbour in the other set towards this node.
					double xifjc = center.getX() - graph.getCenterX(opposite);
					double yitfjc = center.getY() - graph.getCenterY(opposite);
					double l = Math.sqrt((xifjc * xifjc) + (yitfjc * yitfjc));
					dx += xifjc / l;
					dy += yitfjc / l;
				}
				ec.next();
			}

			// No rotation is done when either summed component is exactly zero.
			if (dx != 0.0 && dy != 0.0)
			{
				final double normalizationFactor = Math.sqrt(dx * dx + dy * dy);
				rotateNodes(nodes.nodes(), dx / normalizationFactor, dy / normalizationFactor);
			}

			// After the optional rotation, every member is shifted by the same offset so the set's
			// box origin lands at the representative's top-left.
			NodeCursor nc = nodes.nodes();
			while (nc.isValid())
			{
				Node2 node = nc.node();
				graph.moveBy(node, diffX, diffY);
				nc.next();
			}
		}

		// Releases the map and drops the per-run state, so placeNodes must run again before the
		// next applyForces.
		graph.disposeNodeMap(boundsMap);
		groups = null;
		nodeSets = null;
		spacer = null;
	}

	/**
	 * Rotates the nodes as specified by the cursor, using the specified
	 * values as cosine and sine.
	 */
	void rotateNodes(NodeCursor nc, double cos, double sin)
	{
		boolean _Bb = OrganicLayouter.bailOut;
		// Rewinds the cursor first, so a cursor that has already been used still covers every
		// node.
		nc.toFirst();
		while (nc.isValid())
		{
			Node2 node = nc.node();
			double x = graph.getCenterX(node);
			double y = graph.getCenterY(node);
			// Standard 2D rotation about the origin; with cos 0 and sin 1, a node at (1,0) moves
			// to (0,1). The cos/sin pair must form a unit vector, or distances change.
			graph.setCenter(nc.node(), x * cos - y * sin, x * sin + y * cos);
			nc.next();
			if (_Bb)
			{
				return;
			}
		}
	}

	/**
	 * Ensures that the edges of this cursor and their end nodes are part of the graph.
	 *
	 * @param edges a cursor over the edges to insert.
	 */
	void fixEdgeEndpoints(EdgeCursor edges)
	{
		boolean _Bb = OrganicLayouter.bailOut;
		edges.toFirst();
		while (edges.isValid())
		{
			Edge2 current = edges.edge();
			// End nodes are re-inserted before the edge because an edge needs both endpoints in
			// the graph.
			if (!graph.containsNode(current.source()))
			{
				graph.reInsertNode(current.source());
			}
			if (!graph.containsNode(current.target()))
			{
				graph.reInsertNode(current.target());
			}
			if (!graph.containsEdge(current))
			{
				graph.reInsertEdge(current);
			}
			edges.next();
			if (_Bb)
			{
				return;
			}
		}
	}

}
