/*
 * Layout step that runs a sweep pipeline after surrounding the graph with up to four temporary
 * thin border nodes, placed at a distance set by the margin. layout chooses one of two
 * preparations. When enabled, it registers the port map under the anchor key and gives that key to
 * the pipeline's core layouter and finalizer; otherwise it builds per-edge source and target port
 * maps. Both paths then call addBorderBoxes, which runs the pipeline, and afterwards remove the
 * data they registered.
 */
package app.layout;

import app.graph.DataMap;
import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.Node2;
import app.graph.ValueMap;
import app.layout.sweep.SweepConfig;
import app.layout.sweep.SweepFinalizer;
import app.layout.sweep.SweepPipeline;
import app.layout.sweep.SweepStep;
import app.layout.wrap.WrapKeys;

import java.awt.Rectangle;

public class LayoutSettings implements LayoutStep {
    private static final boolean SNAP_TO_GRID = false;
    private static final boolean ALLOW_OVERLAP = true;
    private static final boolean ANIMATE = false;
    private static final byte DEFAULT_MODE = 1;
    private SweepPipeline layoutStrategy;
    private Object anchor;
    private boolean enabled;
    private double margin;

    /**
     * Defaults are sweep mode 1 with ratio 0.75, the default anchor key, disabled, and a margin of
     * -1. For bounds with nonzero width and height, that margin makes both paddings in
     * addBorderBoxes negative, so no border boxes are added.
     */
    public LayoutSettings() {
        SweepConfig options = new SweepConfig();
        options.setMode(DEFAULT_MODE);
        options.setRatio(0.75d);
        this.layoutStrategy = new SweepPipeline();
        this.layoutStrategy.setCoreLayouter(options);
        this.anchor = CoreLayouter.DEFAULT;
        this.enabled = false;
        this.margin = -1.0d;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean flag) {
        this.enabled = flag;
    }

    public Object getAnchor() {
        return this.anchor;
    }

    public void setAnchor(Object obj) {
        this.anchor = obj;
    }

    public SweepPipeline getLayoutStrategy() {
        return this.layoutStrategy;
    }

    public void setLayoutStrategy(SweepPipeline sl) {
        this.layoutStrategy = sl;
    }

    public double getMargin() {
        return this.margin;
    }

    public void setMargin(double margin) {
        this.margin = margin;
    }

    public void layout(CoreLayoutGraph graph, DataMap layoutMap, DataMap portMap) {
        if (this.enabled) {
            layoutNode(graph, portMap);
            return;
        }
        layoutEdges(graph, portMap);
    }

    private void layoutNode(CoreLayoutGraph graph, DataMap allowOverlaps) {
        graph.setDataMap(this.anchor, allowOverlaps);
        CoreLayouter layouter = this.layoutStrategy.getCoreLayouter();
        // Only a SweepConfig or SweepStep layouter, and only a SweepFinalizer finalizer, receive
        // the anchor key; other types are left unchanged.
        if (layouter instanceof SweepConfig) {
            ((SweepConfig) layouter).setKey(this.anchor);
        } else if (layouter instanceof SweepStep) {
            ((SweepStep) layouter).setKey(this.anchor);
        }
        CoreLayouter finalizer = this.layoutStrategy.getFinalizer();
        if (finalizer instanceof SweepFinalizer) {
            ((SweepFinalizer) finalizer).setKey(this.anchor);
        }
        addBorderBoxes(graph);
        graph.removeDataMap(this.anchor);
    }

    private void layoutEdges(CoreLayoutGraph graph, DataMap allowOverlaps) {
        // The existing SOURCE_PORTS map is kept in oldTgt and the TARGET_PORTS map in oldSrc, so
        // both can be reinstalled after the layout.
        DataMap oldTgt = graph.getDataMap(LayoutKeys.SOURCE_PORTS);
        DataMap oldSrc = graph.getDataMap(LayoutKeys.TARGET_PORTS);
        ValueMap tgtPorts = graph.createEdgeMap();
        ValueMap srcPorts = graph.createEdgeMap();
        PortPlacer placer = new PortPlacer();
        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
            Edge2 edge = ec.edge();
            // For each edge, an existing TARGET_PORTS value is used first. Without one, a port is
            // created only when the edge's overlap flag from portMap is false; otherwise the entry
            // stays unset. The source side repeats this with SOURCE_PORTS, passing false to
            // createPort.
            boolean allowOverlap = allowOverlaps.getBool(edge);
            Object result = null;
            if (oldSrc != null) {
                result = oldSrc.get(edge);
            }
            if (result != null) {
                tgtPorts.set(edge, result);
            } else if (!allowOverlap) {
                tgtPorts.set(edge, placer.createPort(graph, edge, true, false));
            }
            Object result2 = null;
            if (oldTgt != null) {
                result2 = oldTgt.get(edge);
            }
            if (result2 != null) {
                srcPorts.set(edge, result2);
            } else if (!allowOverlap) {
                srcPorts.set(edge, placer.createPort(graph, edge, false, false));
            }
            ec.next();
        }
        // The temporary maps are removed from the graph before they are disposed. A previous map
        // is reinstalled only if one existed, so a key that was absent before the call stays
        // absent.
        graph.setDataMap(LayoutKeys.TARGET_PORTS, tgtPorts);
        graph.setDataMap(LayoutKeys.SOURCE_PORTS, srcPorts);
        addBorderBoxes(graph);
        graph.removeDataMap(LayoutKeys.SOURCE_PORTS);
        graph.removeDataMap(LayoutKeys.TARGET_PORTS);
        graph.disposeEdgeMap(srcPorts);
        graph.disposeEdgeMap(tgtPorts);
        if (oldSrc != null) {
            graph.setDataMap(LayoutKeys.TARGET_PORTS, oldSrc);
        }
        if (oldTgt != null) {
            graph.setDataMap(LayoutKeys.SOURCE_PORTS, oldTgt);
        }
    }

    /**
     * Adds temporary boxes on the top, bottom, left and right side of the graph,
     * runs the layout strategy and removes the boxes again.
     * @param coreLayoutGraph graph to add boxes to
     */
    private void addBorderBoxes(CoreLayoutGraph coreLayoutGraph) {
        Rectangle box = coreLayoutGraph.getBounds();
        double origWidth = (double) box.width;
        double origHeight = (double) box.height;
        // The padding keeps the aspect ratio orig = width / height, and a zero height counts as
        // ratio 1. When the graph is wider than tall, the vertical padding is margin times the
        // height and the horizontal padding is whatever keeps the ratio; otherwise the roles swap.
        // For example, 200×100 with margin 0.1 gives dy 10 and dx ((20 + 100) × 2 − 200) / 2 = 20,
        // for a padded 240×120.
        double orig = origHeight != 0.0d ? origWidth / origHeight : 1.0d;
        double dx;
        double dy;
        if (orig > 1.0d) {
            dy = origHeight * this.margin;
            dx = (((2.0d * dy) + origHeight) * orig - origWidth) / 2.0d;
        } else {
            dx = origWidth * this.margin;
            dy = (((2.0d * dx) + origWidth) / orig - origHeight) / 2.0d;
        }
        Node2 topBox = null;
        Node2 bottomBox = null;
        Node2 leftBox = null;
        Node2 rightBox = null;
        // Each box is 10 thick and sits just outside the padded area. Top and bottom extend 10
        // past each end to cover the corners; in the example, the top box is 260×10 at (x − 30, y
        // − 20). A negative padding drops that pair of boxes.
        if (dy >= 0.0d) {
            double max = Math.max(dx, 0.0d);
            topBox = coreLayoutGraph.createNode();
            coreLayoutGraph.setSize(topBox, origWidth + (2.0d * max) + 20.0d, 10.0d);
            coreLayoutGraph.setLocation(topBox, (((double) box.x) - max) - 10.0d, (((double) box.y) - dy) - 10.0d);
            bottomBox = coreLayoutGraph.createNode();
            coreLayoutGraph.setSize(bottomBox, origWidth + (2.0d * max) + 20.0d, 10.0d);
            coreLayoutGraph.setLocation(bottomBox, (((double) box.x) - max) - 10.0d, ((double) box.y) + origHeight + dy);
        }
        if (dx >= 0.0d) {
            double max = Math.max(dy, 0.0d);
            leftBox = coreLayoutGraph.createNode();
            coreLayoutGraph.setSize(leftBox, 10.0d, origHeight + (2.0d * max));
            coreLayoutGraph.setLocation(leftBox, (((double) box.x) - dx) - 10.0d, ((double) box.y) - max);
            rightBox = coreLayoutGraph.createNode();
            coreLayoutGraph.setSize(rightBox, 10.0d, origHeight + (2.0d * max));
            coreLayoutGraph.setLocation(rightBox, ((double) box.x) + origWidth + dx, ((double) box.y) - max);
        }
        // While the pipeline runs, the label map is wrapped in a BorderLabelMap bound to this
        // step, and the original map is put back afterwards.
        DataMap labelMap = coreLayoutGraph.getDataMap(WrapKeys.LABEL_MAP);
        if (labelMap != null) {
            coreLayoutGraph.setDataMap(WrapKeys.LABEL_MAP, new BorderLabelMap(this, labelMap));
        }
        this.layoutStrategy.doLayout(coreLayoutGraph);
        if (labelMap != null) {
            coreLayoutGraph.setDataMap(WrapKeys.LABEL_MAP, labelMap);
        }
        if (rightBox != null) {
            coreLayoutGraph.removeNode(rightBox);
        }
        if (leftBox != null) {
            coreLayoutGraph.removeNode(leftBox);
        }
        if (bottomBox != null) {
            coreLayoutGraph.removeNode(bottomBox);
        }
        if (topBox != null) {
            coreLayoutGraph.removeNode(topBox);
        }
    }
}
