/*
 * Removes edges and contracts the nodes this leaves with degree two. reduce sorts the given edges
 * heaviest first and, for each unlocked edge of weight at least 1 whose reducible set exists and
 * passes ReductionRules.canReduce, removes that whole set and calls afterReduce. Removing an edge
 * unhooks it and its mirror from both endpoints, then contracts any endpoint the context marks
 * reducible.
 */
package app.graph.reduce;

import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.EdgeUpdate;
import app.graph.HullNode;
import app.graph.Node2;

/**
 * Edge reducer. 
 *
 *
 */

public class Reducer
{
	private ReductionContext context;
	private app.graph.Graph2 graph;
	private app.graph.order.Hierarchy nodes;
	/**
	 * Edge whose reducible set is being processed; reduceNode refreshes it after each contraction.
	 */
	private Edge2 current = null;

	public Reducer(ReductionContext g)
	{
		this.context = g;
		this.graph =  this.context.getGraph();
		this.nodes =  this.context.getOrdering();
	}
			
	/**
	 * Reduces the reducible sets of the supplied edges, taken in
	 * descending order of their weight.
	 * 
	 * @param filter	The edges whose reducible sets are reduced.
	 */
	public void reduce(EdgeUpdate filter)
	{		
		this.sortEdges(filter);
		EdgeCursor i = filter.cursor();
		
		while(i.ok())
		{
			this.current = i.edge();
			// Locked edges and those with weight below 1, such as 0, are skipped.
			if(this.context.isLocked(this.current) ||
				this.context.weightOf(this.current) < 1)
			{
				i.next();
				continue;
			}
			
			EdgeUpdate reductableSet = this.context.reducibleSetOf(this.current);
					
			if(reductableSet != null)
			{
				if(ReductionRules.canReduce(this.context, this.current))
				{
					this.reduceAll(reductableSet);

					ReductionRules.afterReduce(this.context, this.current);
				}
			}			
		
			i.next();
		}
	}

	public void reduceAll(EdgeUpdate reductableSet)
	{
		EdgeCursor i = reductableSet.cursor();
		
		while(i.ok())
		{
			this.reduceEdge(i.edge());
			i.next();
		}
	}
	
	public void reduceEdge(Edge2 e)
	{
		Edge2 	m = this.context.mirrorOf(e);

		this.context.prevOf(e);		
		this.context.nextOf(e);
	
		Node2 
			v = e.source(),
			w = e.target();
		
		app.graph.order.TreeNode 
			a = this.nodes.itemOf(v),
			b = this.nodes.itemOf(w);
	
		// When v's item is the parent of w's, v's side is unlinked and w's released, and only w is
		// checked for reduction; the next case is the mirror image.
		if(a == b.parent())
		{
			this.context.unlinkEdge(v, e);
			this.context.releaseEdge(w, m);
			
			this.graph.removeEdge(e);
			this.graph.removeEdge(m);
			
			if(this.context.isReducible(w) == false)
				return;
			
			this.reduceNode(w);
				
			return;			
		}
		
		if(b == a.parent())
		{
			this.context.unlinkEdge(w, m);
			this.context.releaseEdge(v, e);
			
			this.graph.removeEdge(e);
			this.graph.removeEdge(m);
		
			if(this.context.isReducible(v) == false)
				return;
			
			this.reduceNode(v);
		
			return;
		}		

		this.context.releaseEdge(w, m);
		this.context.releaseEdge(v, e);
	
		this.graph.removeEdge(e);
		this.graph.removeEdge(m);

		if(this.context.isReducible(v))
			this.reduceNode(v);

		if(this.context.isReducible(w))
			this.reduceNode(w);
		
		return;
	}
	
	private void reduceNode(Node2 n)
	{
		EdgeUpdate u;
		Edge2 ie1, im2, im2t;
		Edge2 oe1, om2;
				
		// Only a node with exactly two incident edges is contracted.
		if(n.degree() != 2)
			return;
		
		u = this.context.incomingOf(n);
		ie1 = (Edge2)u.firstEdge();
		
		// Either branch ends with im2 and ie1 as the pair handled below and im2t as the mirror of
		// ie1; the branch picks them starting from the first incoming edge or its counterpart.
		if(this.context.isMirror(ie1))
		{
			im2 = this.context.mirrorOf(ie1); 
			ie1 = this.context.nextOf(im2);
			im2t =  this.context.mirrorOf(ie1);
		}
		else
		{
			im2t =  this.context.mirrorOf(ie1);
			im2  = this.context.prevOf(ie1);
			this.context.mirrorOf(im2);
		}
		
		Edge2 origin = this.context.originOf(im2);	
		u = this.context.pathOf(im2);
		
		this.context.refresh(origin);
		
		Edge2 g = null;
		// A path of two edges, such as x to n to y, collapses back to its origin edge, which is
		// shown again with its mirror, created if missing, and unmarked.
		if(u.size() == 2)
		{
			g = origin;
			
			oe1 = this.context.mirrorOf(g);
			this.graph.unhideEdge(g);
			
			if(oe1 != null)
			{			
				this.graph.unhideEdge(oe1);
			}
			else
				oe1 = this.context.createMirror(g);
				
			this.context.setMarked(g, false);
		}
		else
		{
			// Longer path: one new edge from im2's source to ie1's target takes the place of both,
			// so three path edges become two.
			om2 = this.context.prevOf(im2);  
			Edge2 oe2 = this.context.nextOf(ie1);
			g = this.graph.createEdge(im2.source(), ie1.target());
			oe1 = this.context.createMirror(g);
			
			HullNode h = u.insertBefore(g, this.context.getHullNode(im2));
			
			this.context.setHullNode(g, h);
			u.remove(im2);
			u.remove(ie1);
			
			// Links between the replaced edges and their neighbours om2 and oe2 carry over to g in
			// whichever direction existed.
			if(om2 != null)
			{
				if(this.context.getLink(im2) == om2)
					this.context.setLink(g, om2);
				
				if(this.context.getLink(om2) == im2)
					this.context.setLink(om2, g);
			}
		
			if(oe2 != null)
			{
				if(this.context.getLink(ie1) == oe2)
					this.context.setLink(g, oe2);
				
				if(this.context.getLink(oe2) == ie1)
					this.context.setLink(oe2, g);
			}
			
			this.context.setOrigin(g, origin);
		}
    	
		Node2
			s = g.source(),
			t = g.target();
		
		app.graph.order.TreeNode
			a = this.nodes.itemOf(s),
			b = this.nodes.itemOf(t);
		
		// Which endpoint gets substituteEdge instead of replaceEdge depends on which item, if
		// either, is the other's parent.
		if(b == a.parent())
		{
			this.context.replaceEdge(s, im2, g);
			this.context.substituteEdge(t, im2t, oe1);
		}
		else
		if(a == b.parent())
		{
			this.context.substituteEdge(s, im2, g);
			this.context.replaceEdge(t, im2t, oe1);
		}			
		else
		{
			this.context.replaceEdge(s, im2, g);
			this.context.replaceEdge(t, im2t, oe1);
		}	
			
		this.context.refresh(this.current);
		
		app.graph.order.TreeItem gef = this.nodes.itemOf(n);
		this.nodes.remove(gef);
		this.graph.removeNode(n);
	}
	
	private void sortEdges ( EdgeUpdate e )
	{
		e.sort(new WeightComparator(this));
	}	

	static ReductionContext contextOf(Reducer r)
	{
		return r.context;
	}
}
