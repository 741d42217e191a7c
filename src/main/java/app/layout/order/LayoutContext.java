package app.layout.order;

import app.graph.Edge2;
import app.layout.Constraint;
import java.util.HashMap;
import java.util.Map;

/**
 * The constraints set on the edges of a layout run.
 */
class LayoutContext
	{
	private final Map constraints = new HashMap();

	void setConstraint(final Edge2 e, final Constraint c)
		{
		constraints.put(e, c);
		}

	/**
	 * The edge's constraint; null when it has none.
	 */
	Constraint constraintOf(final Edge2 e)
		{
		return (Constraint) constraints.get(e);
		}
	}
