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
}
