package app.graph.reduce;

import app.graph.CoreYList;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.util.GraphHider;

/**
 * Traverses the hierarchy group by group, running the inherited
 * traversal on each inner group.
 *
 *
 */

public class Partitioner
	extends app.graph.core.Traversal
{	
	private app.graph.Graph2 graph;
	private app.graph.order.Hierarchy ordering;
	private Sweeper sweeper;
	
	public Partitioner(app.graph.Graph2 g, app.graph.order.Hierarchy go)
	{
		this.graph = g;
		this.ordering = go;
	}
	
	/**
	 * Appends leaf nodes to result. Each inner group is opened on its own and ordered by the
	 * inherited traversal, and its children are queued in that order.
	 */
	public void traverse(NodeList result)
	{
		Sweeper utility = new Sweeper(this.graph, this.ordering);
		utility.mergeParallel();
		utility.reduceEdges();
		
		CoreYList q = new CoreYList();
		NodeList nodes = new NodeList();
		GraphHider helper = new GraphHider(this.graph);

		// Every group starts closed: bucket edges hidden, member nodes shown.
		utility.attachAll();
			
		q.push(ordering.root());
		
		while(q.isEmpty() == false)
		{
			app.graph.order.TreeItem g = (app.graph.order.TreeItem)q.pop();
		
			if(g.isLeaf() == true)
			{
				result.append(g.node());
				continue;
			}
				
			utility.detachFrom(g);
							
			helper.begin();
			nodes.clear();

			this.setGraph(graph);				
			super.traverse(nodes);
		
			// Pushed last to first, so the children leave the stack in traversal order.
			NodeCursor i = nodes.cursor();
			i.toLast();
			
			while(i.ok())
			{
				// The traversal lists every shown node; only the children of g are queued.
				if(ordering.itemOf(i.node()).parent() == g)
					q.push(ordering.itemOf(i.node()));
				i.prev();
			}
           
			// Hidden state from the traversal is restored before the group is closed again, so it
			// does not carry over to later groups.
			helper.restore();
			
			utility.attachTo(g);
		};
		
		// The order matters: the shortcuts can only be removed once the groups are open again, and
		// commit disposes the mapping that removeEdges reads.
		utility.detachAll();
		utility.removeEdges();	
		utility.commit();
	}	
}
