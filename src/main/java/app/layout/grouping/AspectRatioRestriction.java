/*
 * Holds one aspect ratio value and, when given a visitor, writes that ratio into the output that
 * the inherited outputFor lookup returns for it.
 */
package app.layout.grouping;

import app.layout.force.RestrictionVisitor;

class AspectRatioRestriction extends OutputRestriction
{
	private final double ratio;

	AspectRatioRestriction(double ratio)
	{
		this.ratio = ratio;
	}

	void restrictAspectRatio(RestrictionVisitor visitor)
	{
		outputFor(visitor).setAspectRatio(ratio);
	}

	public String toString()
	{
		return "Aspect Ratio OutputRestriction " + ratio;
	}
}
