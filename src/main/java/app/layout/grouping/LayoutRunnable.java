package app.layout.grouping;

import app.layout.CoreLayoutGraph;

/**
 * Defers delegate.doLayout(graph) so the work can be handed to anything that runs a Runnable.
 */
class LayoutRunnable implements Runnable
{
	private final CoreLayoutGraph graph;
	private final LayoutDelegate delegate;

	LayoutRunnable(LayoutDelegate delegate, CoreLayoutGraph graph)
	{
		this.delegate = delegate;
		this.graph = graph;
	}

	public void run()
	{
		delegate.doLayout(graph);
	}
}
