package app.layout.grouping;

import app.layout.force.RestrictionVisitor;

/**
 * A restriction on the output of a layout. It writes what it restricts into the visitor's output;
 * a plain restriction restricts nothing.
 */
class OutputRestriction
{
	static RestrictionVisitor.Output outputFor(RestrictionVisitor visitor)
	{
		return visitor.getOutput();
	}

	void applyTo(RestrictionVisitor visitor)
	{
		restrictAspectRatio(visitor);
	}

	void restrictAspectRatio(RestrictionVisitor visitor)
	{
	}
}
