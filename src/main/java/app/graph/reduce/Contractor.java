/*
 * Rebuilds the ordered edge lists a ReductionContext keeps per node. apply prepares the context
 * and then walks the hierarchy with a ChangeListener, while reroute and absorb each rewrite one
 * node's list from the context's cyclic order and links.
 */
package app.graph.reduce;

import app.graph.Edge2;
import app.graph.EdgeUpdate;
import app.graph.Node2;

public class Contractor
{
	private ReductionContext host;
	private app.graph.Graph2 graph;
	private app.graph.order.Hierarchy ordering;

	public Contractor(ReductionContext g)
	{
		this.host = g;
		this.graph = this.host.getGraph();
		this.ordering = this.host.getOrdering();
	}

	public static void run(ReductionContext g)
	{
		new Contractor(g).apply();
	}

	public void apply()
	{
		this.host.prepare();

		app.graph.order.Traversals
			.visitHierarchy(new ChangeListener(this, null), this.ordering);
	}

	/**
	 * Walks cyclicNext from the first outgoing edge until it returns to it, so the cycle must lead
	 * back there; an edge ending at n is swapped for its mirror and rechecked without advancing.
	 */
	public void reroute(Node2 n)
	{
		EdgeUpdate plac = this.host.outgoingOf(n);
		EdgeUpdate updt = new EdgeUpdate();

		Edge2 e = (Edge2)plac.peek();
		Edge2 tgef =  this.host.cyclicNext(e);
		
		updt.append(e);
		
		while(e != tgef)
		{
			if(tgef.target() == n)
			{
				tgef = this.host.mirrorOf(tgef);
				continue;
			}

			if(tgef.source() == n)
				updt.append(tgef);
			
			tgef = this.host.cyclicNext(tgef);
		}

		this.host.setOutgoing(n, updt);
	}
	
	/**
	 * New incoming order: the linked edge of each outgoing edge, taken as its mirror if it ends at
	 * n, then the incoming edges not yet placed, in their old order.
	 */
	public void absorb(Node2 n)
	{
		EdgeUpdate oPlacs = this.host.outgoingOf(n);
		EdgeUpdate iPlacs = this.host.incomingOf(n);
		
		EdgeUpdate debug = new EdgeUpdate();
		app.graph.EdgeCursor i = oPlacs.cursor();
				
		while(i.ok())
		{
			Edge2 e = i.edge();
			Edge2 p  = this.host.getLink(e);
			
			if(p.target() == n)
				p = this.host.mirrorOf(p);
			
			debug.append(p);

			iPlacs.remove(p);
			i.next();
		}
		
		debug.addAll(iPlacs);
		
		this.host.setIncoming(n, debug);
	}

	static ReductionContext contextOf(Contractor c)
	{
		return c.host;
	}
}
