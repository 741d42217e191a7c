/*
 * Keeps per-group edge buckets over a hierarchy for a traversal. mergeParallel hides each edge
 * between unrelated items and adds an edge between their representatives. reduceEdges files every
 * edge in the bucket of its endpoints' common parent. detachFrom and attachTo swap one bucket's
 * edges against its member nodes, and attachAll and detachAll do so for all groups. removeEdges
 * undoes mergeParallel and commit disposes the group set and map.
 */
package app.graph.reduce;

import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.EdgeUpdate;

public class Sweeper
	implements app.graph.order.GroupProvider, app.graph.order.GroupFactory
{
	protected app.graph.Graph2 graph;
	protected app.graph.order.Hierarchy ordering;
	protected app.graph.order.GroupSet nodes;

	private EdgeUpdate pending;
	private EdgeMap mapping;
	
	
	public Sweeper(app.graph.Graph2 graph, app.graph.order.Hierarchy go)
	{
		this.graph = graph;
		this.ordering = go;
		this.nodes = go.createGroupSet();

		pending = new EdgeUpdate();
		mapping = this.graph.createEdgeMap();
		
		// Registering as factory makes the group set build NodeBucket groups, which the casts
		// below rely on.
		this.register();
	}
	
	public void register() 
	{
		this.nodes.setFactory(this);
	}
	
	public void commit() 
	{
		this.ordering.disposeGroupSet(this.nodes);
		this.graph.disposeEdgeMap(this.mapping);
	}
	
	public Object createBucket() 
	{
		return new NodeBucket();
	}
	
	public app.graph.order.Item getNodes() 
	{		
		return this.nodes.root();		
	}
	
	public void reduceEdges()
	{
		this.register();
		
		EdgeCursor i = this.graph.edges();
		
		while(i.ok())
		{
			Edge2 v = i.edge();
			
			app.graph.order.TreeItem 
				sGef = this.ordering.itemOf(i.edge().source()),
				tGef = this.ordering.itemOf(i.edge().target());
			
			try
			{
				// Each visited edge must join items with the same parent, or the pass stops with
				// this exception.
				if(sGef.parent() != tGef.parent())
					throw new RuntimeException(
						"Replace edges by their representatives!");
			} 
			catch(RuntimeException e)
			{
				throw e;
			}

			NodeBucket b = (NodeBucket)this.nodes.groupOf((app.graph.order.TreeNode)sGef.parent());
			b.addItem(v);
			
			i.next();
		}
	}
	
	public void attachTo(app.graph.order.TreeItem g)
	{
		((NodeBucket)this.nodes.groupOf(g)).mergeInto(this.graph);
	}
	
	public void detachFrom(app.graph.order.TreeItem g)
	{
		((NodeBucket)this.nodes.groupOf(g)).copyInto(this.graph);
	}
	
	public void attachAll()
	{
		app.graph.order.Traversals.visitGroups(new SweepListener(this), nodes);
	}
	
	public void detachAll()
	{
		app.graph.order.Traversals.visitGroups(new DetachListener(this), nodes);
	}
	
	public void mergeParallel()
	{
		Edge2 e = null, r = null;
		
		EdgeCursor i = this.graph.edges();
		while(i.ok())
		{
			e = i.edge();
			
			app.graph.order.TreeItem 
				sGef = this.ordering.itemOf(e.source()),
				tGef = this.ordering.itemOf(e.target());
			
			if(app.graph.order.Trees.related(sGef, tGef) == false)
			{
				app.graph.order.Item[] g = 
					app.graph.order.Trees.representatives(sGef, tGef);
				sGef = (app.graph.order.TreeItem)g[0];
				tGef = (app.graph.order.TreeItem)g[1];
								
				// The original e is stored under its representative r, so removeEdges and
				// getRepresentative look up by the new edge.
				r = graph.createEdge(sGef.node(), tGef.node());
				this.pending.add(r);
				this.mapping.set(r, e);
				this.graph.hideEdge(e);
			}
			
			i.next();
		}
	}
	
	public void removeEdges()
	{
		EdgeCursor j = this.pending.cursor();
		
		while(j.ok())
		{
			Edge2 v = j.edge(), r;
			
			r = (Edge2)this.mapping.get(v);
			
			// Restores the hidden original before deleting the representative edge.
			this.graph.unhideEdge(r);
			this.graph.removeEdge(v);
			
			j.next();
		}
	}
	
	public EdgeUpdate getPending()
	{
		return this.pending;
	}
	
	/**
	 * Takes an edge created by mergeParallel and returns the hidden edge it replaced, since
	 * mapping is keyed by the new edge.
	 */
	public Edge2 getRepresentative(Edge2 v)
	{
		return (Edge2)this.mapping.get(v);
	}
}
