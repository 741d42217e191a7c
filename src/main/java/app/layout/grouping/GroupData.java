/*
 * Plain record of group ids, an ordering, a count and member nodes, with no methods of its own.
 */
package app.layout.grouping;

import app.graph.Node2;

final class GroupData
{
	int[] groupIds;
	int[] order;
	int count;
	Node2[] members;
}
