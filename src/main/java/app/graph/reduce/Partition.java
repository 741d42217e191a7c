/*
 * Plain holder of a size and three edge lists, with private constants LEFT, RIGHT and BOTH.
 */
package app.graph.reduce;

import app.graph.EdgeUpdate;

class Partition
{
	private static final int LEFT =  0;
	private static final int RIGHT = 1;
	private static final int BOTH = 2;

	int size;
	EdgeUpdate first;
	EdgeUpdate second;
	EdgeUpdate others;

	private Partition()
	{
	}

	Partition(PartitionAccess access)
	{
		this();
	}
}
