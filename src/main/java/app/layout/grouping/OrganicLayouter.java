package app.layout.grouping;

/**
 * The organic layouter's switches and the keys of the data it reads from a graph.
 */
public class OrganicLayouter
{
	/**
	 * A global switch read by the layout loops to stop after one pass; it starts off.
	 */
	public static boolean bailOut;

	/**
	 * Key of the graph's data map telling the group of a node.
	 */
	public static final Object GROUP_KEY = "OrganicLayouter.GROUP_KEY";

	/**
	 * Key of the graph's data map telling which nodes keep their place.
	 */
	public static final Object FIXED_KEY = "OrganicLayouter.FIXED_KEY";

	private final java.util.Set excludedGroups = new java.util.HashSet();

	/**
	 * The nodes of this group (a value of the GROUP_KEY map) take no part in the layout.
	 */
	public void excludeGroup(Object group)
	{
		excludedGroups.add(group);
	}

	/**
	 * True when the node's group is excluded on the layouter.
	 */
	static boolean isExcluded(OrganicLayouter layouter, app.graph.Node2 n, app.graph.DataMap groups)
	{
		return groups != null && groups.get(n) != null && layouter.excludedGroups.contains(groups.get(n));
	}

	/**
	 * True when the node, or the group node it belongs to, is not shown in the graph.
	 */
	static boolean isExcludedInGraph(OrganicLayouter layouter, app.graph.Node2 n, app.graph.DataMap groups,
									app.graph.Graph2 graph)
	{
		if (!graph.containsNode(n))
		{
			return true;
		}
		Object group = groups == null ? null : groups.get(n);
		return group instanceof app.graph.Node2 && !graph.containsNode((app.graph.Node2) group);
	}
}
