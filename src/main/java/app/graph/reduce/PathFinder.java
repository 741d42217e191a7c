/*
 * Replaces each edge between unrelated hierarchy items by a chain of new edges. collectEdges runs
 * traceEdge on every edge and returns those that got a path. traceEdge climbs from the source item
 * to a meeting item and descends to the target item, making one edge and mirror per step. It
 * records hull node, origin and links in the context, splices the path in and hides the seed.
 */
package app.graph.reduce;

import app.graph.Edge2;
import app.graph.CoreYList;
import app.graph.EdgeUpdate;
import app.graph.HullNode;

/**
 * Replaces edges by paths of edges through the hierarchy.
 *
 *
 */

public class PathFinder
{
	private ReductionContext owner;
	private app.graph.Graph2 graph;
	private app.graph.order.Hierarchy order;
	
	public PathFinder(ReductionContext g)
	{
		this.owner = g;
		this.graph = this.owner.getGraph();
		this.order = this.owner.getOrdering();
	}
	
	public static EdgeUpdate compute(ReductionContext g)
	{
		return new PathFinder(g).collectEdges();
	}
	
	public EdgeUpdate collectEdges()
	{
		EdgeUpdate tree = new EdgeUpdate();
		this.owner.prepare();
		// Taken as an array up front, so edges created by traceEdge are not traced themselves.
		Edge2[] allEdges = this.graph.edgeArray();
		
		for(int i = 0; i < allEdges.length; i++)
		{
			EdgeUpdate segment = traceEdge(allEdges[i]);
			if(segment != null)
				tree.add(allEdges[i]);
		}
		
		this.owner.finish();

		return tree;			
	}
	
	public EdgeUpdate traceEdge(Edge2 seed)
	{
		EdgeUpdate path = null;

		if(!graph.contains(seed)) return path;
		// A mirror is traced through its counterpart, so each pair yields one path.
		if(this.owner.isMirror(seed)) seed = this.owner.mirrorOf(seed);
		
		app.graph.core.PathListener callback = this.owner.getAttributes().getPathListener();
		Edge2 mirror = this.owner.mirrorOf(seed);
		Edge2 cursor = null, feeder = null;;
	
		app.graph.order.TreeItem startAnchor = this.order.itemOf(seed.source());
		app.graph.order.TreeItem endAnchor = this.order.itemOf(seed.target());
		
		// No path when the two items are Trees.related; the null result tells collectEdges to skip
		// the edge.
		if(app.graph.order.Trees.related(startAnchor, endAnchor)) 
			return path;			
				
		CoreYList alignment = new CoreYList();
		path = new EdgeUpdate();
		this.owner.setPath(seed, path);
		
		// initial depth alignment
		while(endAnchor.depth() > startAnchor.depth())
		{
			// Raises the target anchor to the source's depth, saving each skipped item for the
			// descent.
			alignment.push(endAnchor);
			endAnchor = (app.graph.order.TreeItem)endAnchor.parent();
		}
		
		// main path trace
		while(app.graph.order.Trees.related(startAnchor, endAnchor) == false)
		{
			app.graph.order.TreeItem sourceCheckpoint = (app.graph.order.TreeItem)startAnchor.parent();
			Edge2 local = graph.createEdge(startAnchor.node(), sourceCheckpoint.node());
			this.owner.createMirror(local);

			HullNode edgeHull = path.appendCell(local);
			this.owner.setHullNode(local, edgeHull);
			this.owner.setOrigin(local, seed);

			if(feeder != null)
				this.owner.setLink(feeder, local);
			
			feeder = local;

			// Once depths match, both anchors climb one level per step and the target's item is
			// pushed for later.
			if(startAnchor.depth() == endAnchor.depth())
			{
				alignment.push(endAnchor);
				endAnchor = (app.graph.order.TreeItem)endAnchor.parent();
			}
			
			startAnchor = sourceCheckpoint;
		}

					
		// second trace: each new edge is linked to the one created before it
		while(alignment.isEmpty() == false)
		{
			app.graph.order.TreeItem sourceCheckpoint = (app.graph.order.TreeItem)alignment.pop();
			Edge2 local = graph.createEdge(startAnchor.node(), sourceCheckpoint.node());
			this.owner.createMirror(local);

			HullNode edgeHull = path.appendCell(local);
			this.owner.setHullNode(local, edgeHull);
			this.owner.setOrigin(local, seed);
			// Each descending edge links back to the one before it; the first, with cursor still
			// null, is also linked from the last climbing edge.
			this.owner.setLink(local, cursor);
		
			if(feeder != null && cursor == null)
				this.owner.setLink(feeder, local);
			
			cursor = local;
			feeder = local;

			startAnchor = sourceCheckpoint;
		} 

		// replace the seed by the path...
		this.owner.replaceEdge(seed.source(), seed, path.firstEdge());
		// ... and its mirror image.
		this.owner.replaceEdge(seed.target(), mirror, this.owner.mirrorOf(path.lastEdge()));
	
		if (callback != null)
    		callback.pathTraced(seed, path);
	
		// Seed and mirror are hidden, not removed, after the callback has seen them.
		graph.hideEdge(seed);
		graph.hideEdge(mirror);
		
		return path;
	}
}
