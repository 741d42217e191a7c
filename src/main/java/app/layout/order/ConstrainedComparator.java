package app.layout.order;

import java.util.Comparator;
import app.graph.Edge2;
import app.layout.Constraint;
import app.util.NodeComparator;

/**
 * Takes two edges and compares them by the constraints they define.
 * If one of them has a fixed constraint and the other one has not, the one
 * with the fixed constraint comes first.
 * If both edges specify a fixed constraint, their order is determined by the
 * second comparator, otherwise by the first one.
 */
class ConstrainedComparator implements Comparator, NodeComparator
	{

	/**
	 * Neither comparator is final, so either can be replaced after construction; compare uses the
	 * current one.
	 */
	Comparator fallback;
	Comparator tieBreaker;
	private final LayoutContext context;

	/**
	 * Creates a new constrained comparator.
	 * @param context the layout context
	 * @param fallback used if neither edge is constrained
	 * @param tieBreaker used for comparison if both edges are constrained
	 */
	ConstrainedComparator(final LayoutContext context, final Comparator fallback,
			final Comparator tieBreaker)
		{
		this.context = context;
		this.fallback = fallback;
		this.tieBreaker = tieBreaker;
		}

	@Override
	public int compare(final Object a, final Object b)
		{
		final Constraint cA = context.constraintOf((Edge2)a);
		final Constraint cB = context.constraintOf((Edge2)b);
		// A null constraint counts as not fixed. The tieBreaker only sees pairs that are both
		// fixed, the fallback only pairs where neither is.
		if (cA != null && cA.isFixed())
		// a is constrained
			if (cB != null && cB.isFixed())
			// b is constrained
				return tieBreaker.compare(a, b);
			else
			// a before b
				return -1;
		else if (cB != null && cB.isFixed())
		// b before a
			return 1;
		// apply secondary order
		return fallback.compare(a, b);
		}

	}
