package app.layout.order;

import app.graph.DataMap;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.util.Maps;
import core.geom.ArrowStyle;

/**
 * Base of the layouters that give the nodes of a layered graph their x on their layer, the
 * layers given as sorted node lists.
 */
public abstract class LayoutBase
	{
	protected LayerGraph data;
	/**
	 * The least gap between two nodes of a layer.
	 */
	protected double spacing = 10;

	/**
	 * Places the nodes of the graph: layer i gets depth i, then the subclass sets the x.
	 */
	public void layout(final LayerGraph graph, final NodeList[] layer)
		{
		data = graph;
		final DataMap layerIndices = Maps.createNodeMap();
		for(int l = 0;l < layer.length;++l)
			for(final NodeCursor n = layer[l].cursor();n.hasNext();n.advance())
				layerIndices.setInt(n.node(), l);
		layoutPositions(layer, layerIndices);
		}

	protected abstract void layoutPositions(NodeList[] layer, DataMap layerIndices);

	/**
	 * Sets every node's left side at x 0 on the depth of its layer.
	 */
	protected void prepareNodes(final LayerGraph graph, final NodeList[] layer)
		{
		for(int l = 0;l < layer.length;++l)
			for(final NodeCursor n = layer[l].cursor();n.hasNext();n.advance())
				graph.setStyle(n.node(), new ArrowStyle(0, l));
		}

	public double nodeSpacing()
		{
		return spacing;
		}
	}
