package app.layout.order;

import app.graph.NodeCursor;
import app.graph.Graph2;
import app.graph.ChainMap;
import app.graph.NodeList;
import app.graph.Node2;
import app.graph.Edge2;
import app.graph.DataMap;
import core.geom.ArrowStyle;
import app.calbetia.TopologicalOrder;

/**
 * A node layouter that compacts a layered directed graph.
 * The nodes on each layer are assigned horizontal positions, trying to keep
 * all of them as close to each other as possible.
 */
public class NodeCompactor extends LayoutBase
	{

	/**
	 * Each chain gets one x on all its layers. compactSweeps then moves only the other nodes
	 * right, toward the median of their neighbors.
	 */
	@Override
	protected void layoutPositions(final NodeList[] layer, final DataMap layerIndices)
		{
		prepareNodes(data, layer);
		final Graph2 auxGraph = new Graph2();
		final ChainMap chains = auxGraph.createChainMap();
		splitChains(data, layer, auxGraph, chains);
		// Every aux edge leads from a chain part to the part to its right on some layer. In this
		// order, each chain is placed after every chain left of it.
		final NodeList sortedChains = TopologicalOrder.topologicalSort(auxGraph);
		// Next free x on each layer, starting at 0.
		final double[] position = new double[layer.length];
		// place the chains in topological order, each one right of what its layers already hold
		for(final NodeCursor c = sortedChains.cursor();c.hasNext();c.advance())
			{
			final NodeList chain = (NodeList)chains.get(c.node());
			double x = 0;
			for(final NodeCursor n = chain.cursor();n.hasNext();n.advance())
				{
				final Node2 w = (Node2)n.node();
				// The chain's x is the largest its layers allow. Example: free x 10 on one layer
				// and 30 on another, size 4: x = max(12, 32) = 32.
				x = Math.max(x,position[layerIndices.getInt(w)] + data.getSize(w) / 2);
				}
			for(final NodeCursor n = chain.cursor();n.hasNext();n.advance())
				{
				final Node2 w = (Node2)n.node();
				data.setPosition(w, x, data.getDepth(w));
				// Reserves w's right half plus spacing. With x 32, size 4 and spacing 5, the next
				// free x is 39.
				position[layerIndices.getInt(w)] = x + data.getSize(w) / 2 + spacing;
				}
			}
		compactSweeps(layer);
		}

	/**
	 * Collects the chains of a graph.
	 * Each chain, a path of nodes with one incoming and one outgoing edge, and
	 * each other node is represented by a node of the auxiliary graph. Chains
	 * that contradict the order of a layer are split, and the auxiliary nodes
	 * are connected in the order of each layer.
	 * @param data the graph
	 * @param layer sorted nodes grouped by their layers
	 * @param auxGraph receives a node for each chain
	 * @param chains will store all chains
	 */
	void splitChains(final Graph2 data, final NodeList[] layer, final Graph2 auxGraph, final ChainMap chains)
		{
		// Maps each node of data to its aux node until the chains are built; disposed at the end.
		final ChainMap chainPart = data.createChainMap();
		for(final NodeCursor nodes = data.nodes();nodes.hasNext();nodes.advance())
			{
			final Node2 t = (Node2)nodes.node();
			// An unmapped chain node starts a new chain. It grows forward and backward until a
			// non-chain node, which stays outside it.
			if (isChainNode(t))
				{
				if (chainPart.get(t) == null)
					{
					final NodeList s = new NodeList();
					s.add(t);
					final Node2 w = auxGraph.createNode();
					chainPart.put(t, w);
					Node2 u = t.outEdge().head();
					while (isChainNode(u))
						{
						chainPart.put(u, w);
						s.addLast(u);
						u = u.outEdge().head();
						}
					u = t.inEdge().tail();
					while (isChainNode(u))
						{
						chainPart.put(u, w);
						s.addFirst(u);
						u = u.inEdge().tail();
						}
					chains.put(w, s);
					}
				}
			else
				{
				final Node2 w = auxGraph.createNode();
				final NodeList s = new NodeList();
				s.add(t);
				chains.put(w, s);
				chainPart.put(t, w);
				}
			}
		/*
		 * Now chains contains all pieces (chain parts) from all chains.
		 * Connect chains parts in each layer.
		 */
		final int[] layerPosition = new int[data.nodeCount()];
		// layerPosition holds each aux node's 1-based place on the last layer it appeared in; 0
		// means not placed yet.
		for(int l = 0;l < layer.length;++l)
			{
			final NodeList s = layer[l];
			// i is the highest earlier place met so far on this layer. A part with a lower one
			// would have to be both left and right of another part.
			int i = 0;
			final NodeCursor n = s.cursor();
			n.toFirst();
			for(;n.hasNext();n.advance())
				{
				final Node2 t = n.node();
				final Node2 w = (Node2)chainPart.get(t);
				final int previous = layerPosition[w.index()];
				if (previous != 0)
					{
					if (previous < i)
						{
						// the chain contradicts the order of this layer, split off its part ending in t
						final Node2 q = auxGraph.createNode();
						final NodeList z = (NodeList)chains.get(w);
						final NodeList nc = new NodeList();
						chains.put(q, nc);
						Node2 x = t;
						// Walks back from t to the chain's start. Each node moved to q is removed
						// from the front of z, so z keeps only the part after t.
						for(;;)
							{
							if (!isChainNode(x) || chainPart.get(x) != w)
								break;
							chainPart.put(x, q);
							nc.addFirst(x);
							z.removeFirst();
							x = x.inEdge().tail();
							}
						}
					else
						i = previous;
					}
				}
			n.toFirst();
			Node2 last = (Node2)chainPart.get(n.node());
			int position = 1;
			layerPosition[last.index()] = position++;
			for(n.advance();n.hasNext();n.advance())
				{
				final Node2 u = (Node2)chainPart.get(n.node());
				final Edge2 edge = last.findEdge(u);
				// Existing edges are skipped, so each pair of neighboring parts gets one aux edge
				// however many layers they share.
				if (edge == null)
					auxGraph.connect(last, u);
				layerPosition[u.index()] = position++;
				last = u;
				}
			}
		data.disposeMap(chainPart);
		}

	private boolean isChainNode(final Node2 n)
		{
		return n.inDegree() == 1 && n.outDegree() == 1;
		}

	/**
	 * Performs the final compaction, keeps nodes close together.
	 * @param layer stores the nodes grouped by layers
	 */
	void compactSweeps(final NodeList[] layer)
		{
		final NodeVisitor positionSetter = new NodeVisitor(this);
		final EdgeVisitor targetPositionSetter = new EdgeVisitor(this);
		for(NodeCursor nodes = data.nodes();nodes.hasNext();nodes.advance())
			{
			final Node2 t = (Node2)nodes.node();
			t.accept(positionSetter);
			t.acceptEdges(targetPositionSetter);
			}
		/*
		 * Now move each node that is not a chain node towards the median of its
		 * neighbors, in alternating top-down and bottom-up passes over the layers.
		 * Each layer is swept from its last node to its first one.
		 */
		for(int pass = 0;pass < 3;++pass)
			{
			// The top-down loop skips the first layer and the bottom-up loop the last.
			for(int l = 1;l < layer.length;++l)
				{
				double sweepMax = Double.MAX_VALUE;
				final NodeCursor nodes = layer[l].cursor();
				for(nodes.toLast();nodes.hasNext();nodes.prev())
					{
					final Node2 t = (Node2)nodes.node();
					if (!isChainNode(t))
						{
						final double position = medianPosition(t, t.upperNeighbors())
								- data.getSize(t) / 2;
						// A node only moves right. It also stays its size clear of sweepMax, set
						// from the node handled before it. Example: x 10, median 40, size 6,
						// sweepMax 30: min(37, 24) = 24.
						final double minLocalX = Math.max(data.getX(t),
								Math.min(position, sweepMax - data.getSize(t)));
						data.setStyle(t, new ArrowStyle(minLocalX, data.getAlignment(t)));
						}
					// Chain nodes are not moved, but they still bound the next node.
					sweepMax = data.getX(t) - nodeSpacing();
					}
				}
			for(int l = layer.length - 2;l >= 0;--l)
				{
				double sweepMax = Double.MAX_VALUE;
				final NodeCursor nodes = layer[l].cursor();
				for(nodes.toLast();nodes.hasNext();nodes.prev())
					{
					final Node2 t = (Node2)nodes.node();
					if (!isChainNode(t))
						{
						final double position = medianPosition(t, t.lowerNeighbors())
								- data.getSize(t) / 2;
						final double minLocalX = Math.max(data.getX(t), Math.min(position, sweepMax
								- data.getSize(t)));
						data.setStyle(t, new ArrowStyle(minLocalX, data.getAlignment(t)));
						}
					sweepMax = data.getX(t) - nodeSpacing();
					}
				}
			}
		}

	// orders nodes by their X positions
	private int compareNodes(final Node2 n1, final Node2 n2)
		{
		return compareDoubles(data.getX(n1), data.getX(n2));
		}

	private static int compareDoubles(final double a, final double b)
		{
		// NaN is neither greater nor smaller, so it compares equal to every value.
		if (a > b)
			return 1;
		if (a < b)
			return -1;
		return 0;
		}

	double medianPosition(final Node2 t, final NodeCursor nodes)
		{
		// With no neighbors, the node keeps its own layout value.
		if (!nodes.hasNext())
			return data.getLayout(t).value();
		// Steps to the lower median: 4 neighbors advance 1, 5 advance 2.
		int n = (nodes.size() - 1) / 2;
		while (n > 0)
			{
			nodes.advance();
			--n;
			}
		return data.getLayout(nodes.node()).value();
		}

	static int compareByPosition(final NodeCompactor o, final Node2 n1, final Node2 n2)
		{
		return o.compareNodes(n1, n2);
		}

	}
