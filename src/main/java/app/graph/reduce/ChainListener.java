/*
 * Visits the hierarchy's groups for the graph pruner. For each non-leaf bucket it hides the member
 * nodes and shows the bucket's edges. It adds the edges EdgeSelector picks from that view to the
 * pruner's removal list, then reverses the swap.
 */
package app.graph.reduce;

import app.graph.EdgeUpdate;
import app.calbetia.EdgeSelector;

/**
 * Group visitor used by the graph pruner.
 *
 *
 */

class ChainListener
	implements app.graph.order.Visitor
{
	NodeBucket current;
	EdgeUpdate results;
	private final GraphPruner pruner;
	
	private ChainListener(GraphPruner pruner) 
	{
		this.pruner = pruner;
	}
	
	public void visit(app.graph.order.Item g)
	{	
		this.current = (NodeBucket)g;
		
		if(this.current.isLeaf()) return;
			
		this.current.copyInto(GraphPruner.graphOf(pruner));
		
		this.results = EdgeSelector.select(GraphPruner.graphOf(pruner));
		GraphPruner.toRemoveOf(pruner).appendAll(this.results.cursor());
		
		this.current.mergeInto(GraphPruner.graphOf(pruner));
	}

	ChainListener(GraphPruner pruner, Anchor anchor)
	{
		this(pruner);
	}
}
