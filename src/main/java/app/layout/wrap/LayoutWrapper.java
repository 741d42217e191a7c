/*
 * Runs a wrapped layouter while hiding three graph data maps from it, then runs a second layout
 * engine on a selection of nodes. captureState builds the selection from the source map, and
 * loadState detaches the source, target and label maps. After the layouter runs, storeState puts
 * the maps back. commitLayout then runs the engine on the selection's graph and, when enabled,
 * re-anchors edge ends at the selection's group nodes. applyLayout and finishLayout split this
 * sequence in two; canLayout and doLayout run all of it.
 */
package app.layout.wrap;

import app.geom.Point;
import app.graph.DataMap;
import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.layout.CoreLayoutGraph;
import app.layout.CoreLayoutTool;
import app.layout.CoreLayouter;
import app.layout.LayoutBase;
import app.util.NodeSelection;

import java.util.HashSet;
import java.util.Set;

public class LayoutWrapper extends LayoutBase {

    private LayoutEngine layoutEngine;

    private NodeSelection selection;

    private boolean enabled;

    private DataMap savedSource;
    private DataMap savedTarget;
    private DataMap savedLabel;


    public LayoutWrapper() {
        this.layoutEngine = new LayoutEngine();
        // The engine starts with layout skipping switched on; setSkipLayout can change this.
        this.layoutEngine.setSkipLayout(true);
    }

    public LayoutWrapper(CoreLayouter layouter) {
        this();

        setLayouter(layouter);
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isReady() {
        return layoutEngine.isReady();
    }

    public void setSkipLayout(boolean skipLayout) {
        layoutEngine.setSkipLayout(skipLayout);
    }

    public void applyLayout(CoreLayoutGraph graph) {
        // Capture must come before loadState, since it reads the source, target and label maps
        // that loadState removes.
        captureState(graph);
        loadState(graph);
    }

    public void finishLayout(CoreLayoutGraph graph) {
        storeState(graph);
        commitLayout();
    }

    void captureState(Graph2 graph) {
        Set stops;
        NodeCursor nodeCursor;
        Node2 node;
        DataMap source;
        DataMap label;

        source = graph.getDataMap(ConfigKeys.SOURCE_KEY);
        // Without a source map the selection is not rebuilt, so commitLayout does nothing unless
        // an earlier capture left one behind.
        if (source == null) {
            return;
        }

        boolean ready = isReady();
        DataMap targets;

        stops = new HashSet();

        // When the engine is not ready, a source-flagged node is taken only if its target value
        // equals some node's label value. With labels a and b, a node targeting b qualifies and
        // one targeting c does not.
        if (!ready) {
            label = graph.getDataMap(ConfigKeys.LABEL_KEY);
            nodeCursor = graph.nodes();
            while (nodeCursor.valid()) {
                stops.add(label.get(nodeCursor.node()));
                nodeCursor.next();
            }
        }

        selection = new NodeSelection(graph);
        targets = graph.getDataMap(ConfigKeys.TARGET_KEY);
        nodeCursor = graph.nodes();

        while (nodeCursor.valid()) {
            node = nodeCursor.node();
            if (source.getBool(node)) {
                if (ready || stops.contains(targets.get(node))) {
                    selection.add(node);
                }
            }
            nodeCursor.next();
        }
    }

    void commitLayout() {
        if (selection == null) {
            return;
        }

        Set stops;
        NodeCursor nodeCursor;

        stops = new HashSet();

        // Group nodes are read only when enabled, and before assignIndices and the engine run.
        if (enabled) {
            nodeCursor = selection.getGroups();
            while (nodeCursor.valid()) {
                stops.add(nodeCursor.node());
                nodeCursor.next();
            }
        }
        selection.assignIndices();

        CoreLayoutGraph graph = (CoreLayoutGraph) selection.getPayload();
        EdgeCursor edgeCursor;

        layoutEngine.doLayout(graph);
        // Cleared so a second commit without a new capture returns at once.
        selection = null;

        if (!enabled) {
            return;
        }

        Edge2 edge;
        boolean adjust;

        edgeCursor = graph.edges();

        while (edgeCursor.valid()) {
            edge = edgeCursor.edge();
            // For example, an edge whose source is a group node is adjusted and gets its relative
            // source point set to Point.ORIGIN, while its target point is left as it is.
            adjust = stops.contains(edge.source()) ||
                stops.contains(edge.target());
            if (adjust) {
                CoreLayoutTool.adjust(graph, edge, false);
                if (stops.contains(edge.source())) {
                    graph.setSourcePointRel(edge, Point.ORIGIN);
                }
                if (stops.contains(edge.target())) {
                    graph.setTargetPointRel(edge, Point.ORIGIN);
                }
            }
            edgeCursor.next();
        }
    }

    public void setConfiguration(LayoutConfiguration layout) {
        layoutEngine.setConfiguration(layout);
    }
    
    public LayoutConfiguration getConfiguration() {
        return layoutEngine.getConfiguration();
    }

    void loadState(Graph2 graph) {
        // Missing maps stay null, and storeState restores only the maps that were present.
        savedSource = graph.getDataMap(ConfigKeys.SOURCE_KEY);
        savedTarget = graph.getDataMap(ConfigKeys.TARGET_KEY);
        savedLabel = graph.getDataMap(ConfigKeys.LABEL_KEY);

        if (savedSource != null) {
            graph.removeDataMap(ConfigKeys.SOURCE_KEY);
        }

        if (savedTarget != null) {
            graph.removeDataMap(ConfigKeys.TARGET_KEY);
        }

        if (savedLabel != null) {
            graph.removeDataMap(ConfigKeys.LABEL_KEY);
        }
    }

    void storeState(Graph2 graph) {
        if (savedSource != null) {
            graph.setDataMap(ConfigKeys.SOURCE_KEY, savedSource);
        }

        if (savedTarget != null) {
            graph.setDataMap(ConfigKeys.TARGET_KEY, savedTarget);
        }

        if (savedLabel != null) {
            graph.setDataMap(ConfigKeys.LABEL_KEY, savedLabel);
        }

        // Cleared so a later storeState without a new loadState installs nothing.
        savedSource = null;
        savedTarget = null;
        savedLabel = null;
    }

    public boolean canLayout(CoreLayoutGraph graph) {
        // With no layouter, the wrapper reports true without touching the graph.
        if (getLayouter() == null) {
            return true;
        }
        // The check runs the whole cycle, including the engine run inside commitLayout.
        captureState(graph);
        loadState(graph);
        boolean value = getLayouter().canLayout(graph);
        storeState(graph);
        commitLayout();
        return value;
    }

    public void doLayout(CoreLayoutGraph graph) {
        if (getLayouter() == null) {
            return;
        }
        captureState(graph);
        loadState(graph);
        getLayouter().doLayout(graph);
        storeState(graph);
        commitLayout();
    }
}
