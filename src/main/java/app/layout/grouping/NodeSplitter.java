package app.layout.grouping;

import app.graph.ChainMap;
import app.graph.DataMap;
import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.Node2;
import app.graph.NodeList;
import app.layout.CoreLayoutGraph;
import app.util.Maps;

/**
 * Splits nodes of a layout graph: a split node keeps its first edge and every other edge moves to
 * a new node of the same box, so a layouter can place the ends apart. join puts every edge back on
 * its node and takes the new nodes out.
 */
class NodeSplitter
{
	private final CoreLayoutGraph graph;
	private final ChainMap splitNodes = Maps.createNodeMap();

	NodeSplitter(CoreLayoutGraph graph)
	{
		this.graph = graph;
	}

	/**
	 * The nodes made for the split node, in the order of its edges after the first.
	 */
	NodeList split(Node2 node)
	{
		NodeList parts = new NodeList();
		Edge2[] edges = new app.graph.EdgeUpdate(node.edges()).toEdgeArray();
		for (int i = 1; i < edges.length; i++)
		{
			Node2 part = graph.createNode();
			graph.setSize(part, graph.getWidth(node), graph.getHeight(node));
			graph.setLocation(part, graph.getX(node), graph.getY(node));
			Edge2 e = edges[i];
			if (e.source() == node)
			{
				graph.reconnectEdge(e, part, e.target());
			}
			else
			{
				graph.reconnectEdge(e, e.source(), part);
			}
			parts.add(part);
		}
		splitNodes.set(node, parts);
		return parts;
	}

	/**
	 * Flags the split nodes.
	 */
	DataMap splitFilter()
	{
		return new SplitNodeFilter(this, splitNodes);
	}

	void join()
	{
		Node2[] nodes = graph.getNodeArray();
		for (int i = 0; i < nodes.length; i++)
		{
			NodeList parts = (NodeList) splitNodes.get(nodes[i]);
			if (parts == null)
			{
				continue;
			}
			for (app.graph.NodeCursor nc = parts.nodes(); nc.ok(); nc.advance())
			{
				Node2 part = nc.node();
				for (EdgeCursor ec = new app.graph.EdgeUpdate(part.edges()).edges(); ec.ok(); ec.advance())
				{
					Edge2 e = ec.edge();
					if (e.source() == part)
					{
						graph.reconnectEdge(e, nodes[i], e.target());
					}
					else
					{
						graph.reconnectEdge(e, e.source(), nodes[i]);
					}
				}
				graph.removeNode(part);
			}
			splitNodes.set(nodes[i], null);
		}
	}
}
