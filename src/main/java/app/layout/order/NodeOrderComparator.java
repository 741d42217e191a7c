package app.layout.order;

import java.util.Comparator;
import app.graph.Edge2;
import app.util.Comparisons;

/**
 * Compares edges by the various kinds of order they define on the nodes they connect.
 * According to priority:
 *
 * First, it compares the layers.
 * Then it prefers fixed orders over non-specified ones.
 * If both edges define a fixed order, it compares them.
 * Otherwise if one edge specifies a fixed order it is ordered before the
 * other one.
 * If both edges are not fixed, it compares the order of their
 * source nodes.
 * Next it compares the offsets.
 * Finally it compares the fixed positions, again preferring fixed ones.
 */
class NodeOrderComparator implements Comparator
	{

	private final LayoutData data;

	NodeOrderComparator(final LayoutData data)
		{
		this.data = data;
		}

	@Override
	public int compare(final Object a, final Object b)
		{
		final Edge2 e1 = (Edge2)a;
		final Edge2 e2 = (Edge2)b;
		int f;
		if ((f = Comparisons.compare(data.layer[e1.index()], data.layer[e2.index()])) != 0)
			// lower layer first
			return f;
		// Only values above 0 count as fixed; 0 and negatives are unset.
		final int fix1 = data.fixed[e1.index()];
		final int fix2 = data.fixed[e2.index()];
		// Fixed edges return here even when equal, so their offsets and fixed positions are never
		// compared.
		if (fix1 > 0)
			if (fix2 > 0)
				// both are fixed
				return Comparisons.compare(fix1, fix2);
			else
				// only fix1 is fixed
				return -1;
		else if (fix2 > 0)
			// only fix2 is fixed
			return 1;
		// neither one is fixed
		if ((f = Comparisons.compare(data.order[e1.tail().index()], data.order[e2.tail().index()])) != 0)
			// compare order of source nodes
			return f;
		if ((f = Comparisons.compare(data.offset[e1.index()], data.offset[e2.index()])) != 0)
			// compare the offsets
			return f;
		// Same rule as fixed: only positions above 0 are fixed and sort first.
		final int pos1 = data.fixedPos[e1.index()];
		final int pos2 = data.fixedPos[e2.index()];
		if (pos1 > 0)
			if (pos2 > 0)
			// both are fixed
				return Comparisons.compare(pos1, pos2);
			else
			// only pos1 is fixed
				return -1;
		else if (pos2 > 0)
			// only pos2 is fixed
			return 1;
		return 0;
		}
	}
