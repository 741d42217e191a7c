package app.layout.order;

/**
 * Per-edge and per-node numbers that edge orders are decided by, indexed by edge or node index:
 * the layer of each edge, its fixed order and fixed position (values above 0 are set), its offset,
 * and the order of each node.
 */
class LayoutData
	{
	final int[] layer;
	final int[] fixed;
	final int[] offset;
	final int[] fixedPos;
	final int[] order;

	LayoutData(final int edgeCount, final int nodeCount)
		{
		layer = new int[edgeCount];
		fixed = new int[edgeCount];
		offset = new int[edgeCount];
		fixedPos = new int[edgeCount];
		order = new int[nodeCount];
		}
	}
