/*
 * Pairs a box with an integer index, so pair callbacks can find the matching slot in parallel
 * arrays.
 */
package app.layout.grouping;

import core.geom.Bounds;
import core.geom.RuleProvider;

class IndexedBox implements RuleProvider
{
	int index;
	Bounds bounds;

	IndexedBox(int ind, Bounds b)
	{
		index = ind;
		bounds = b;
	}

	public Bounds getBounds()
	{
		return bounds;
	}
}
