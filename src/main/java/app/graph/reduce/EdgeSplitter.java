/*
 * Acts as the label stage of a layout and spreads an edge's labels over the edges it was split
 * into. initialize gathers the label lists of all graph edges from labelMap into labelList. It
 * takes the label model from the first labelled edge that has a label layout, registers itself
 * with the layout state and computes the placement. refresh does the same bookkeeping for the
 * edges of an update. For each labelled edge that has a replacement list in the pass context, it
 * optionally filters that list and then hands the labels to the pieces by edge position.
 */
package app.graph.reduce;

import app.graph.DataMap;
import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.EdgeUpdate;
import app.layout.CoreEdgeLabelLayout;
import app.layout.CoreLayoutGraph;
import app.layout.LabelData;
import app.layout.planar.label.LabelPlacer;

import java.util.ArrayList;

// Распределение меток ребра по рёбрам, на которые оно разбито
public class EdgeSplitter extends LabelPlacer {
    /**
     * The given map is kept as is; splitEdges writes the label lists of the new edges into this
     * same map.
     */
    public EdgeSplitter(EdgeMap lptr) {
        this.labelMap = lptr;
    }
    public void initialize( app.layout.core.LayoutState data, 
                           DataMap cfg, 
                           int m) {
        CoreEdgeLabelLayout q = null;
        
        this.layoutState = data;
        this.mode = m;
        
        this.graph = (CoreLayoutGraph) data.getGraph();
        this.nodeMap = this.graph.createNodeMap();
        this.labelModel = null;
        
        this.graph.setDataMap(this.dataKey, this.nodeMap);
        
        EdgeCursor eid = this.graph.edges();
        while ( eid.hasCurrent()) {
            Edge2 dart = eid.current();
            @SuppressWarnings("unchecked")
            ArrayList<LabelData> labels =  (ArrayList) this.labelMap.get(dart);
            
            if ( labels != null && labels.size() > 0) {
                this.labelList.addAll(labels);
                // Only the first edge that has labels and a non-empty label layout sets
                // labelModel; later edges leave it unchanged.
                if ( this.labelModel == null) {
                    CoreEdgeLabelLayout[] qptr = this.graph.getLabelLayout(dart);
                    
                    if ( qptr != null && qptr.length > 0) {
                        q = qptr[0];
                        this.labelModel = q.getLabelModel();
                    }
                }
            }
            eid.next();
        }
        
        data.setLabelStage(this);
        
        this.placement = computePlacement();
    }
    public void refresh( PassContext context, 
                        app.layout.core.LayoutState data, 
                        DataMap cfg, 
                        EdgeUpdate rcl) {
        CoreEdgeLabelLayout q = null;
        
        this.layoutState = data;
        boolean amatched = false;
        
        this.graph = (CoreLayoutGraph) data.getGraph();
        // A node map left by an earlier initialize or refresh is disposed before the new one is
        // created, so repeated refreshes do not pile up maps.
        if ( this.nodeMap != null) {
            this.graph.disposeNodeMap(this.nodeMap);
        }
        this.nodeMap = this.graph.createNodeMap();
        this.labelModel = null;
        
        this.graph.setDataMap(this.dataKey, this.nodeMap);
        
        // Unlike initialize, only the edges in rcl are examined, and labelList is not extended
        // here.
        EdgeCursor eid = rcl.edges();
        while ( eid.hasCurrent()) {
            Edge2 dart = eid.current();
            @SuppressWarnings("unchecked")
            ArrayList<LabelData> labels =  (ArrayList) this.labelMap.get(dart);
            
            if ( labels != null && !labels.isEmpty()) {
                EdgeUpdate edgeList = context.edgesOf(dart);
                
                if ( edgeList != null) {
                    amatched = context.needsFilter(dart);
                    if ( amatched) {
                        filterMatched( edgeList, context);
                    }
                    // The pieces are passed in list order, so the first and last entries of the
                    // list decide which pieces receive the end labels.
                    splitEdges( dart, edgeList.toEdgeArray());
                }
                if ( this.labelModel == null) {
                    CoreEdgeLabelLayout[] qptr = this.graph.getLabelLayout(dart);
                    
                    if ( qptr != null && qptr.length > 0) {
                        q = qptr[0];
                        this.labelModel = q.getLabelModel();
                    }
                }
            }
            eid.next();
        }
        data.setLabelStage(this);
    }
    private void filterMatched( EdgeUpdate record, 
                               PassContext context) {
        EdgeCursor eid = record.edges();
        
        while ( eid.hasCurrent()) {
            Edge2 edge = eid.current();
            if ( context.matches(edge)) {
                record.removeAt(eid);
            }
            eid.next();
        }
    }
    private void splitEdges( Edge2 base, Edge2[] newEdges) {
        @SuppressWarnings("unchecked")
        ArrayList<LabelData> labels =  (ArrayList) this.labelMap.get(base);
        
        // Ранние выходы
        if ( labels == null || labels.isEmpty()) {
            return;
        }
        if ( newEdges.length == 0) {
            return;
        }
        // A single piece receives the original label list itself, with no grouping.
        if ( newEdges.length == 1) {
            labelMap.set( newEdges[0], labels);
            return;
        }
        
        ArrayList<LabelData> group1 = new ArrayList<LabelData>();
        ArrayList<LabelData> group2 = new ArrayList<LabelData>();
        ArrayList<LabelData> group3 = new ArrayList<LabelData>();
        
        // Labels are bucketed by edge position: 1 into group1, 2 into group2, and any other value
        // into group3.
        for (LabelData label : labels) {
            int rank = label.getPlacement().getEdgePosition();
            
            if ( rank == 1) {
                group1.add(label);
            } else if ( rank == 2) {
                group2.add(label);
            } else {
                group3.add(label);
            }
        }
        // With two pieces, position-1 labels go to the first piece and all the rest go to the
        // second, with the position-2 labels after the others.
        if ( newEdges.length == 2) {
            labelMap.set( newEdges[0], group1);
            
            group3.addAll(group2);
            labelMap.set( newEdges[1], group3);
        } else {
            Edge2 lptr1, lptr2, middle;
            lptr1 = newEdges[0];
            lptr2 = newEdges[newEdges.length - 1];
            // The middle index is (n+1)/2-1: for 3 pieces it is 1, for 4 it is 1, and for 5 it is
            // 2. Pieces other than the first, the last and the middle are not set here.
            middle = newEdges[(newEdges.length + 1) / 2 - 1];
            labelMap.set( lptr1, group1);
            labelMap.set( lptr2, group2);
            labelMap.set( middle, group3);
        }
    }
}
