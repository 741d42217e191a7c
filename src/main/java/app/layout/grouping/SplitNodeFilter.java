/*
 * Filter that is true for any node with a non-null entry in the split-node map.
 */
package app.layout.grouping;

import app.graph.ChainMap;
import app.util.DataMapAdapter;

class SplitNodeFilter extends DataMapAdapter
{
	private final ChainMap splitNodes;

	private final NodeSplitter splitter;

	SplitNodeFilter(NodeSplitter splitter, ChainMap splitNodes)
	{
		this.splitter = splitter;
		this.splitNodes = splitNodes;
	}

	public boolean getBool(Object node)
	{
		return splitNodes.get(node) != null;
	}
}
