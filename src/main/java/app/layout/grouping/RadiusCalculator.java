/*
 * Builds one IndexedBox per entry in the LayoutData centre and size arrays; nodes[i] must match
 * index i. assignRadii clears edgeSet and resets each node's radius to 1, then lets PairWalker
 * pass box pairs to process. process links the pair's nodes with an edge whose length is the
 * stretch factor, and raises both nodes' radii and maxRadius to that factor. refreshBoxes must
 * follow any change to the data positions.
 */
package app.layout.grouping;

import core.geom.Bounds;
import app.geom.PairProcessor;
import app.geom.PairWalker;
import app.graph.ChainMap;
import app.graph.CoreYList;
import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.EdgeLengths;
import app.graph.Graph2;
import app.graph.HullNode;
import app.graph.Node2;

class RadiusCalculator implements PairProcessor
{
	Node2[] nodes;
	CoreYList boxes;
	Graph2 edgeSet;
	ChainMap radii;
	EdgeLengths lengths;
	double maxRadius;

	private final LayoutData data;

	RadiusCalculator(LayoutData data, Graph2 edgeSet, Node2[] nodes, ChainMap radii, EdgeLengths lengths)
	{
		boolean _Bb = OrganicLayouter.bailOut;
		this.data = data;
		boxes = new CoreYList();
		this.lengths = lengths;

		// Boxes are added in index order, so list position equals index, which refreshBoxes
		// depends on.
		int cnt = data.centerX.length;
		for (int i = 0; i < cnt; ++i)
		{
			Bounds b = new Bounds(data.centerX[i] - 0.5 * data.widths[i],
					data.centerY[i] - 0.5 * data.heights[i],
					data.widths[i], data.heights[i]);
			boxes.add(new IndexedBox(i, b));
			if (_Bb)
			{
				return;
			}
		}

		this.nodes = nodes;
		this.radii = radii;
		this.edgeSet = edgeSet;
	}

	public void refreshBoxes()
	{
		boolean _Bb = OrganicLayouter.bailOut;
		int index = 0;
		HullNode hn = boxes.firstCell();
		while (hn != null)
		{
			// Rebuilds each box from the current centre and size at the same index it was created
			// with.
			Bounds b = new Bounds(data.centerX[index] - 0.5 * data.widths[index],
					data.centerY[index] - 0.5 * data.heights[index],
					data.widths[index], data.heights[index]);
			((IndexedBox) hn.getValue()).bounds = b;
			++index;
			hn = hn.next();
			if (_Bb)
			{
				break;
			}
		}
	}

	public void assignRadii()
	{
		boolean _Bb = OrganicLayouter.bailOut;
		// Starts at 1, so the reported maximum is never below 1.
		maxRadius = 1.0;
		if (edgeSet.edgeCount() > 0)
		{
			EdgeCursor edges = edgeSet.edges();
			while (edges.isValid())
			{
				// Edges from an earlier pass are dropped, so edgeSet holds only pairs found in
				// this pass.
				edgeSet.removeEdge(edges.edge());
				edges.next();
				if (_Bb)
				{
					break;
				}
			}
		}
		// Every radius is reset to 1 before the walk, and process only raises it.
		for (int i = nodes.length - 1; i >= 0; --i)
		{
			radii.setDouble(nodes[i], 1.0);
			if (_Bb)
			{
				return;
			}
		}
		PairWalker.walk(boxes, this);
	}

	public double getMaxRadius()
	{
		return maxRadius;
	}

	/**
	 * For two overlapping boxes, computes the factor by which the distance
	 * of their centers has to grow so that they no longer overlap.
	 */
	public void process(Object o1, Object o2)
	{
		final IndexedBox b1 = (IndexedBox) o1;
		final IndexedBox b2 = (IndexedBox) o2;
		final Edge2 edge = edgeSet.createEdge(nodes[b1.index], nodes[b2.index]);

		final int index1 = b1.index;
		final int index2 = b2.index;

		final double xotx = data.centerX[index2] - data.centerX[index1];
		final double yoty = data.centerY[index2] - data.centerY[index1];

		final double wta = data.widths[index1];
		final double hta = data.heights[index1];

		final double xtp = data.widths[index2];
		final double htp = data.heights[index2];

		final double rsq = xotx * xotx + yoty * yoty;
		final double radius = Math.sqrt(rsq);

		double r;
		if (radius == 0.0)
		{
			// Coincident centres cannot be separated by stretching, so the neutral factor applies.
			r = 1.0;
		}
		else if (xotx == 0.0)
		{
			// Vertically aligned centres separate once their distance reaches half the summed
			// heights. Heights 10 and 20 at distance 10 give 15/10 = 1.5.
			r = (hta + htp) / (2 * radius);
		}
		else
		{
			if (yoty == 0.0)
			{
				// Horizontally aligned centres use half the summed widths in the same way.
				r = (wta + xtp) / (2 * radius);
			}
			else
			{
				// Along the centre line, the boxes separate when the x gap reaches half the summed
				// widths or the y gap reaches half the summed heights. llc is the x gap at which
				// the y condition is met, and the smaller gap wins.
				double slope = yoty / xotx;
				final double llc = (hta + htp) / (2 * slope);
				final double wrlc = 0.5 * (wta + xtp);
				final double xvalc = Math.min(Math.abs(llc), wrlc);

				// The separating x gap times sqrt(1+slope²) is the needed centre distance, divided
				// by the current one. Centres (0,0) and (4,4) with 10x10 boxes give
				// sqrt(200)/sqrt(32) = 2.5.
				r = Math.sqrt(xvalc * xvalc + xvalc * xvalc * slope * slope) / radius;
			}
		}
		if (radii.getDouble(nodes[index1]) < r)
			radii.setDouble(nodes[index1], r);
		if (radii.getDouble(nodes[index2]) < r)
			radii.setDouble(nodes[index2], r);

		if (r > maxRadius)
		{
			maxRadius = r;
		}
		// The edge length keeps the raw factor, which may be below 1, unlike the node radii.
		lengths.setDouble(edge, r);
	}

}
