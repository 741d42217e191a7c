/*
 * Orders edges by their weight in the reducer's context. Reading v2's weight before v1's reverses
 * Comparisons.compare, which gives Reducer its heaviest-first sort.
 */
package app.graph.reduce;

import app.graph.Edge2;

import java.util.Comparator;

/**
 * Edge weight comparator.
 *
 *
 */

class WeightComparator
	implements Comparator
{
	private final Reducer reducer;
	
	WeightComparator(Reducer r)
	{
		this.reducer = r;		
	}
	
	public int compare(Object arg0, Object arg1)
	{
		Edge2 
			v1 = (Edge2)arg0,
			v2 = (Edge2)arg1;

		int s1 = Reducer.contextOf(this.reducer).weightOf(v2);
		int s2 = Reducer.contextOf(this.reducer).weightOf(v1);
		
		return app.util.Comparisons.compare(s1, s2);
	}
}
