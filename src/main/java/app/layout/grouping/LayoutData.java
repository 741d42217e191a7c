package app.layout.grouping;

/**
 * The boxes of the nodes being placed, by node position: centre and size.
 */
class LayoutData
{
	final double[] centerX;
	final double[] centerY;
	final double[] widths;
	final double[] heights;

	LayoutData(int count)
	{
		centerX = new double[count];
		centerY = new double[count];
		widths = new double[count];
		heights = new double[count];
	}
}
