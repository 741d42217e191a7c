/*
 * Data map view whose get returns the queried object itself, so each key maps to itself.
 */
package app.layout.grouping;

import app.util.DataMapAdapter;

class IdentityProvider extends DataMapAdapter
{
	private final NodeFilter filter;

	IdentityProvider(NodeFilter filter)
	{
		this.filter = filter;
	}

	public Object get(Object dataHolder)
	{
		return dataHolder;
	}

}
