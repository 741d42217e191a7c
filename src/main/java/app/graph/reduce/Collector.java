/*
 * Runs one pruning pass: a GraphPruner collects nodes, each edge in its result is hidden in the
 * graph, each edge on its removal list gets a mirror in the context, and only then is the pruner
 * executed.
 */
package app.graph.reduce;

import app.graph.EdgeCursor;
import app.graph.EdgeUpdate;

public class Collector
	implements VisitStage
{
	private EdgeUpdate results = new EdgeUpdate();
	private app.graph.Graph2 graph;
	
	public EdgeUpdate getVisited()
	{
		return this.results;
	}
	
	public void run(PassContext g)
	{
		this.graph = g.getGraph();
		this.results.clear();

		GraphPruner pruner = new GraphPruner(
			g.getGraph(), g.getOrdering());
		pruner.collectNodes();
		this.results.addAll(pruner.getResult());
		
		EdgeCursor j = this.results.cursor();
		while(j.ok())
		{
			this.graph.hideEdge(j.edge());
			j.next();
		}

		j = pruner.getToRemove().cursor();
		while(j.ok())
		{
			g.createMirror(j.edge());
			j.next();
		}
		
		pruner.execute();
	}
}
