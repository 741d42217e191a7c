/*
 * Reads a double for each compared object from the data map and negates both before comparing,
 * which reverses their natural order.
 */
package app.layout.order;

import java.util.Comparator;
import app.graph.DataMap;
import app.util.Comparisons;

// Compares nodes by their priorities, higher values come first
class PriorityComparator implements Comparator
	{

	private final DataMap priorities;

	PriorityComparator(final DataMap priorities)
		{
		this.priorities = priorities;
		}

	@Override
	public int compare(final Object a, final Object b)
		{
		final double priorityA = priorities.getDouble(a);
		final double priorityB = priorities.getDouble(b);
		// Priorities 5 and 2 become -5 and -2, so the result is negative and the object with 5
		// sorts first.
		return Comparisons.compare(-priorityA, -priorityB);
		}

	}
