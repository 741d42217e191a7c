/*
 * Pair processor for overlapping boxes taken from BoxHolder objects. The spreader's mode decides
 * whether the overlap is split along x. If so, both boxes are trimmed so that they meet instead of
 * overlapping; otherwise the pair is left unchanged.
 */
package app.layout.grouping;

import app.geom.PairProcessor;

import java.awt.Rectangle;

class OverlapRemover implements PairProcessor
{
	private final NodeSpreader spreader;

	OverlapRemover(NodeSpreader spreader)
	{
		this.spreader = spreader;
	}

	public void process(Object o1, Object o2)
	{
		Rectangle r1 = ((BoxHolder) o1).box;
		Rectangle r2 = ((BoxHolder) o2).box;
		Rectangle ir = r1.intersection(r2);
		// A zero-width or zero-height intersection means the boxes only touch, so nothing is
		// trimmed.
		if (ir.width == 0 || ir.height == 0)
		{
			return;
		}

		boolean middleProjection = false;
		if (NodeSpreader.getMode(spreader) == 0)
		{
			// Mode 0 splits along x when the overlap is narrower than it is tall.
			middleProjection = ir.width < ir.height;
		}
		else if (NodeSpreader.getMode(spreader) == 1)
		{
			// This is the difference of the horizontal centres, and deltaY is the vertical one.
			// Mode 1 splits along x when the centres lie farther apart horizontally.
			int deltaX = r1.x - r2.x + (int) ((r1.width - r2.width) * 0.5);
			int deltaY = r1.y - r2.y + (int) ((r1.height - r2.height) * 0.5);
			middleProjection = Math.abs(deltaX) > Math.abs(deltaY);
		}
		else if (NodeSpreader.overlapsInY(r1, r2))
		{
			// wx measures vertical overlap depth and hy horizontal depth; the x split is chosen
			// when the horizontal overlap is smaller.
			int wx = Math.min(r2.y + r2.height - r1.y,
					r1.y + r1.height - r2.y);
			int hy = Math.min(r2.x + r2.width - r1.x,
					r1.x + r1.width - r2.x);
			middleProjection = hy < wx;
		}
		else if (NodeSpreader.overlapsInY(r2, r1))
		{
			int wx = Math.min(r1.y + r1.height - r2.y,
					r2.y + r2.height - r1.y);
			int hy = Math.min(r1.x + r1.width - r2.x,
					r2.x + r2.width - r1.x);
			middleProjection = hy < wx;
		}
		else
		{
			middleProjection = ir.width < ir.height;
		}

		if (middleProjection)
		{
			if (r2.x >= r1.x && r2.x < r1.x + r1.width)
			{
				// Half the overlap, rounded up. With r1 at x=0 and width 10, and r2 at x=6, the
				// overlap is 4 and ox=2, so r1 ends at 8 and r2 starts at 8.
				int ox = 1 + r1.x + r1.width - r2.x;
				ox /= 2;
				// Skips the trim when either box would shrink to zero or below.
				if (ox >= r1.width || ox >= r2.width)
				{
					return;
				}
				r1.width -= ox;
				r2.x += ox;
				r2.width -= ox;
				return;
			}
			if (r1.x >= r2.x && r1.x < r2.x + r2.width)
			{
				int ox = 1 + r2.x + r2.width - r1.x;
				ox /= 2;
				if (ox >= r1.width || ox >= r2.width)
				{
					return;
				}
				r2.width -= ox;
				r1.x += ox;
				r1.width -= ox;
			}
		}
	}
}
