/*
 * Visitor that calls mergeInto on every non-leaf bucket, hiding its edges and showing its member
 * nodes.
 */
package app.graph.reduce;

public class SweepListener
	implements app.graph.order.Visitor
{
	private final Sweeper sweeper;
	
	public SweepListener(Sweeper sweeper)
	{
		this.sweeper = sweeper;
	}
	
	public void visit(app.graph.order.Item g)
	{
		if(g.isLeaf()) return;
		
		((NodeBucket)g).mergeInto(this.sweeper.graph);
	}
}
