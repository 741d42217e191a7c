/*
 * Orders nodes for a sweep using the spreader's boxes. If exactly one of the two is flagged first
 * and their x ranges overlap, the flagged node comes before the other unless the other box ends
 * strictly above it. Otherwise nodes sort by vertical centre.
 */
package app.layout.grouping;

import app.util.Comparisons;
import app.util.NodeComparator;
import app.graph.Node2;

import java.awt.Rectangle;
import java.util.Comparator;

final class SweepComparator implements Comparator, NodeComparator
{
	private final NodeSpreader spreader;

	SweepComparator(NodeSpreader spreader)
	{
		this.spreader = spreader;
	}

	public int compare(Object n1, Object n2)
	{
		Node2 node1 = ((Node2) n1);
		Rectangle r1 = NodeSpreader.getBoxes(spreader)[node1.index()];
		Node2 node2 = ((Node2) n2);
		Rectangle r2 = NodeSpreader.getBoxes(spreader)[node2.index()];

		boolean n1First = NodeSpreader.isFirst(spreader, node1);
		if (n1First != NodeSpreader.isFirst(spreader, node2)
				&& r1.x <= r2.x + r2.width
				&& r1.x + r1.width >= r2.x)
		{
			if (n1First)
			{
				// n1 goes after only when r2's bottom is above r1's top.
				return (r2.y + r2.height < r1.y) ? 1 : -1;
			}
			else
			{
				return (r1.y + r1.height < r2.y) ? -1 : 1;
			}
		}

		// A box at y=0, height 10 (centre 5) sorts after a box at y=2, height 4 (centre 4).
		int result = Comparisons.compareDouble(r1.y + r1.height * 0.5,
				r2.y + r2.height * 0.5);
		if (result != 0)
		{
			return result;
		}
		// Arguments are swapped, so on equal centres the higher index comes first.
		return Comparisons.compareInt(((Node2) n2).index(),
				((Node2) n1).index());
	}
}
