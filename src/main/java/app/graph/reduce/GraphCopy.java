/*
 * Builds a second graph with one node per context cell and one edge per cell edge, and keeps
 * lookups both ways between the two. build refreshes the cells, gives every cell a node in a first
 * pass, and only then adds edges, because an edge's target node is found through its mirror's
 * cell, which may come later in the cursor. Each copied edge stores its multiplicity. reset
 * disposes and recreates every map and clears the copy.
 */
package app.graph.reduce;

import app.graph.ChainMap;
import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Node2;
import app.util.Maps;
import app.graph.core.Cell;
import app.graph.core.CellCursor;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a copy of the graph with one node per cell.
 * 
 *
 */

public class GraphCopy
{
	protected ReductionContext owner;								
	protected app.graph.Graph2 graph;	
	protected app.graph.order.Hierarchy order;
	
	protected app.graph.Graph2 copy;					
	private EdgeMap forward;
	private EdgeMap backward;
	private Map classOf;
	private ChainMap reverse;
	private EdgeMap marks;
	
	public GraphCopy(ReductionContext grph)
	{
		this.owner = grph;
		this.graph = this.owner.getGraph();
		this.order = this.owner.getOrdering();
		
		this.copy = new app.graph.Graph2();
		this.forward = this.copy.createEdgeMap();
		this.backward = this.graph.createEdgeMap();
		this.classOf = new HashMap();
		this.reverse = this.copy.createNodeMap();
		this.marks = this.copy.createEdgeMap();
	}
	
	public void reset()
	{
		this.copy.disposeEdgeMap(this.forward);
		this.graph.disposeEdgeMap(this.backward);
		this.classOf.clear();
		this.copy.disposeNodeMap(this.reverse);
		this.copy.disposeEdgeMap(this.marks);
		this.copy.clear();
		this.forward = this.copy.createEdgeMap();
		this.backward = this.graph.createEdgeMap();
		this.reverse = this.copy.createNodeMap();
		this.marks = this.copy.createEdgeMap();
	}
	
	/**
	 * Looks v up in forward, which link keys by the copied edge, so v here is an edge of the copy
	 * and the result is the original it was built from; originalOf goes the other way.
	 */
	public Edge2 copyOf(Edge2 v)
	{
		return (Edge2)this.forward.get(v);
	}
	
	public Edge2 originalOf(Edge2 v)
	{
		return (Edge2)this.backward.get(v);
	}
	
	public Node2 nodeOf(Cell c)
	{
		return (Node2)this.classOf.get(c);
	}
	
	public Cell cellOf(Node2 v)
	{
		return (Cell)this.reverse.get(v);
	}

	/**
	 * Edges made by build always carry their multiplicity; any edge without a stored count reports
	 * 1.
	 */
	public int countOf(Edge2 v)
	{
		if(this.marks.get(v) == null)
			return 1;

		return this.marks.getInt(v);
	}
	
	protected void link(Edge2 w, Edge2 u)
	{
		this.forward.set(u, w);
		this.backward.set(w, u);
	}
	
	protected void bind(Cell s, Node2 v)
	{
		this.classOf.put(s, v);
		this.reverse.set(v, s);
	}

	public void build()
	{	
		app.graph.core.Attributes attrs;
		CellCursor i;
		
		this.copy.clear();
		this.classOf.clear();
		
		this.owner.updateCells();
		attrs = this.owner.getAttributes();

		i = this.owner.cells();
		
		while(i.ok())
		{
			this.bind(i.cell(), this.copy.createNode());
			i.next();
		}
		
		i = this.owner.cells();
		while(i.ok())
		{
			Cell s = i.cell(), t;
			
			Node2 
				w = this.nodeOf(s), 
				u;	
			
			EdgeCursor k = s.edges();
			
			int count;
			
			while(k.ok())
			{
				Edge2 m = k.edge(), g;
				g = this.owner.mirrorOf(m);
				
				count = attrs.getMultiplicity(m);
				
				// The copied edge runs from s's node to the node of the cell that owns the mirror
				// of m.
				t = this.owner.cellOf(g);
				u = this.nodeOf(t);
				
				Edge2 copied = this.copy.createEdge(w, u);
				this.marks.setInt(copied, count);
				this.link(m, copied);
								
				k.next();
			}
			
			i.next();
		}
	}
}
