/*
 * Filter that is true when no inertia map is given, or when the object's inertia is below 1. For
 * example, 0.5 gives true and 1.0 gives false.
 */
package app.layout.grouping;

import app.graph.DataMap;
import app.util.DataMapAdapter;

class LowInertiaFilter extends DataMapAdapter
{
	private final DataMap inertiaMap;
	private final OrganicLayouter layouter;

	LowInertiaFilter(OrganicLayouter layouter, DataMap inertiaMap)
	{
		this.layouter = layouter;
		this.inertiaMap = inertiaMap;
	}

	public boolean getBool(Object dataHolder)
	{
		return inertiaMap == null || inertiaMap.getDouble(dataHolder) < 1;
	}
}
