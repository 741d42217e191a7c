/*
 * Binds a layouter to a graph so the layout can be passed around as a Runnable; each run performs
 * one full doLayout.
 */
package app.layout.grouping;

import app.layout.CoreLayoutGraph;
import app.layout.CoreLayouter;

class LayoutRunnable implements Runnable
{
	private final CoreLayoutGraph graph;
	private final CoreLayouter delegate;

	LayoutRunnable(CoreLayouter delegate, CoreLayoutGraph graph)
	{
		this.delegate = delegate;
		this.graph = graph;
	}

	public void run()
	{
		delegate.doLayout(graph);
	}
}
