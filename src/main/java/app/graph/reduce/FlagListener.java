/*
 * Visits each non-leaf bucket, hides its member nodes and shows its stored edges in the
 * validator's graph, checks that view with GraphValidator, then reverses the swap; complete starts
 * true and stays false once any group fails.
 */
package app.graph.reduce;

import app.calbetia.GraphValidator;

/**
 * Group visitor that validates the graph of each inner group. 
 *
 *
 */

class FlagListener
	implements app.graph.order.Visitor
{
	NodeBucket current;
	boolean complete;
	
	private final FlagValidator owner;
	
	private FlagListener(FlagValidator owner)
	{
		this.owner = owner;
		this.complete = true;
	}
	
	public void visit(app.graph.order.Item g)
	{	
		this.current = (NodeBucket)g;
		
		if(this.current.isLeaf()) return;
		
		this.current.copyInto(FlagValidator.graphOf(this.owner));
		
		if(GraphValidator.isValid(FlagValidator.graphOf(this.owner)) == false)
			this.complete = false;
			
		this.current.mergeInto(FlagValidator.graphOf(this.owner));
	}	

	FlagListener(FlagValidator owner, FlagAccess access)
	{
		this(owner);
	}
}
