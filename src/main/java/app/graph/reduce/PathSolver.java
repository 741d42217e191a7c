/*
 * Computes shortest routes in the copy graph between the faces around two original nodes. Each
 * query first removes the temporary edges of the previous query. It then links an extra source
 * node to the face nodes around the first node, and the face nodes around the second node to an
 * extra target node. Marked crossing edges are added for the tree components between each endpoint
 * and their lowest common ancestor. ShortestPaths then runs over copy with per-edge weights.
 * mergeGroups replaces a group's node with one new node per subgroup. Marks and roots are kept in
 * per-edge Records in the states map.
 */
package app.graph.reduce;

import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.EdgeUpdate;
import app.graph.Graph2;
import app.graph.Node2;
import app.layout.core.EdgeGroup;
import app.calbetia.ShortestPaths;

public class PathSolver extends GraphCopy {
    public PathSolver(PassContext ctx) {
        super(ctx);
        build();
        
        sourceSet = copy.createNode();
        targetSet = copy.createNode();
        pendingNodes = new EdgeUpdate();
    }
    /**
     * Field initializers run right after super(ctx) and before build(), so copy must already exist
     * once the superclass constructor returns.
     */
    private EdgeMap states = copy.createEdgeMap();
    /**
     * The calls to setMark in this class store only FREE, LEFT, RIGHT and BOTH; ACTIVE is produced
     * by getMark.
     */
    public static final int STATE_FREE = 0;
    public static final int STATE_LEFT = 1;
    public static final int STATE_ACTIVE = 2;
    public static final int STATE_RIGHT = 3;
    public static final int STATE_BOTH = 4;
    /**
     * Temporary edges are removed first, then the two terminal nodes and the mark map, and only
     * then does the superclass reset.
     */
    public void reset() {
        clearPending();
        copy.removeNode(sourceSet);
        copy.removeNode(targetSet);
        copy.disposeEdgeMap(states);
        super.reset();
    }
    public EdgeUpdate collectEdges( Node2 u, Node2 t) {
        EdgeUpdate lptr = null;
        
        clearPending();
        connectTerminals(u, t);
        
        // Each edge is weighted by its countOf value through initialWeights.
        lptr = ShortestPaths.findPath(this.copy, sourceSet, targetSet, true, initialWeights(copy));
        return lptr;
    }
    public double computeCost( Node2 u, 
                              Node2 t, 
                              EdgeUpdate eIn, 
                              EdgeUpdate eOut) {
        clearPending();
        connectTerminals(u, t);
        
        // Every edge starts at unit cost, and each edge in eIn makes the weight at the index of
        // its originalOf edge zero, so routes along those edges cost nothing.
        double[] weight = ShortestPaths.unitCosts(copy);
        EdgeCursor eids = eIn.edges();
        while ( eids.hasCurrent()) {
            Edge2 ed = eids.current();
            weight[originalOf(ed).index()] = 0;
            eids.next();
        }
        // The predecessor array has one slot per copy node; it is turned into the edge list from
        // sourceSet to targetSet that is appended to eOut.
        Edge2[] output = new Edge2[copy.nodeCount()];
        double result = ShortestPaths.pathCost(this.copy, this.sourceSet, this.targetSet, true, weight, output);
        eOut.addAll(ShortestPaths.edgesFromPredecessors(this.sourceSet, this.targetSet, output));
        return result;
    }
    public double costOf( Edge2 u, EdgeUpdate v) {
        double result = 0;
        // Routes between the endpoints of u, with the edges that owner lists for u made free and
        // all other edges weighted by countOf.
        EdgeUpdate lptr = owner.edgesOf(u);
        
        clearPending();
        connectTerminals(u.source(), u.target());
        double[] p = null;
        EdgeCursor opt = null;
        Edge2 edge = null;
        
        p = initialWeights(copy);
        
        opt = lptr.edges();
        while ( opt.hasCurrent()) {
            edge = opt.current();
            p[originalOf(edge).index()] = 0;
            opt.next();
        }
        
        Edge2[] rptr = new Edge2[copy.nodeCount()];
        result = ShortestPaths.pathCost(this.copy, this.sourceSet, this.targetSet, true, p, rptr);
        v.addAll(ShortestPaths.edgesFromPredecessors(this.sourceSet, this.targetSet, rptr));
        return result;
    }
    private double[] initialWeights( Graph2 graph) {
        int t = 0;
        // The array is sized by edgeCount and filled by edge index, so edge indices must lie
        // between 0 and edgeCount-1.
        double[] p = new double[graph.edgeCount()];
        
        EdgeCursor ato = graph.edges();
        while ( ato.hasCurrent()) {
            Edge2 edge = ato.current();
            t = countOf(edge);
            p[edge.index()] = t;
            ato.next();
        }
        
        return p;
    }
    private void connectTerminals(Node2 u, Node2 v) {
        // Source edges are marked STATE_FREE and target edges STATE_LEFT. All of them go into
        // pendingNodes, so the next query or reset removes them.
        EdgeCursor aton = owner.dartsOf(u).edges();
        while ( aton.hasCurrent()) {
            Edge2 dart = aton.current();
            Node2 node = nodeOf(owner.faceOf(dart));
            Edge2 opt = copy.createEdge(sourceSet, node);
            
            setMark(opt, STATE_FREE);
            addPending(opt);
            aton.next();
        }
        aton = owner.dartsOf(v).edges();
        while ( aton.hasCurrent()) {
            Edge2 dart = aton.current();
            Node2 node = nodeOf(owner.faceOf(dart));
            Edge2 opt = copy.createEdge(node, targetSet);
            
            setMark(opt, STATE_LEFT);
            addPending(opt);
            aton.next();
        }
        
        // Only tree nodes strictly between an endpoint's tree node and the common ancestor get
        // crossing edges: u's side with STATE_RIGHT and v's side with STATE_BOTH. Each of those
        // tree nodes must be a ComponentNode.
        app.layout.planar.decomposition.tree.TreeNode p = this.order.treeNodeOf(u);
        app.layout.planar.decomposition.tree.TreeNode q = this.order.treeNodeOf(v);
        app.layout.planar.decomposition.tree.TreeNode i = app.layout.planar.decomposition.tree.TreeUtil.lowestCommonAncestor(p, q);;
        
        // Маркировка
        p = p.parent();
        while ( p != i) {;
            app.layout.planar.decomposition.tree.ComponentNode bond = (app.layout.planar.decomposition.tree.ComponentNode) p;
            markEdges(bond.getNode(), STATE_RIGHT);
            p = p.parent();
        }
        q = q.parent();
        while ( q != i) {
            app.layout.planar.decomposition.tree.ComponentNode bond = (app.layout.planar.decomposition.tree.ComponentNode) q;
            markEdges(bond.getNode(), STATE_BOTH);
            q = q.parent();
        }
    }
    /**
     * For each edge incident to u, links the face node of that edge with the face node of its
     * successor. When the successor starts at u, its reverse is used instead. STATE_RIGHT edges
     * run from v to w and all other marks run from w to v. Each new edge records u as its root and
     * is added to the pending list.
     */
    public void markEdges( Node2 u, int mark) {
        EdgeCursor edges = owner.incidentOf(u).edges();
        
        while ( edges.hasCurrent()) {
            Edge2 edge = edges.current();
            Node2 v = nodeOf(owner.faceOf(edge));
            Edge2 l = owner.successorOf(edge);
            Edge2 der = null;
            
            if ( l.source() == u) {
                der = owner.reverseOf(l);
            }
            else der = l;
            
            Node2 w = nodeOf(owner.faceOf(der));
            
            Edge2 opt = null;
            
            if ( mark == STATE_RIGHT) {
                opt = copy.createEdge(v, w);
                setRoot(opt, u);
                setMark(opt, STATE_RIGHT);
                addPending(opt);
            }
            else {
                opt = copy.createEdge(w, v);
                setRoot(opt, u);
                setMark(opt, STATE_BOTH);
                addPending(opt);
            }
            edges.next();
        }
    }
    private void clearPending() {
        EdgeCursor edges = pendingNodes.edges();
        while ( edges.hasCurrent()) {
            // Pending edges may no longer be in copy, so membership is checked before each
            // removal.
            if ( copy.contains(edges.current())) {
                this.copy.removeEdge(edges.current());
            }
            
            edges.next();
        }
        pendingNodes.clear();
    }
    private void addPending(Edge2 u) {
        pendingNodes.add(u);
    }
    public void mergeGroups( EdgeGroup group, EdgeGroup[] subgroups) {
        Node2 newRoot = nodeOf(group);
        
        // Both directions of each group edge are removed from copy if present, and then the
        // group's node itself is removed.
        EdgeCursor cst = group.edges();
        boolean boundaryPresent = false;
        while ( cst.hasCurrent()) {
            Edge2 eIn = cst.current();
            Edge2 eOut = owner.reverseOf(eIn);
            Edge2 cIn = originalOf(eIn);
            Edge2 cOut = originalOf(eOut);
            boundaryPresent = copy.contains(cIn);
            
            if ( boundaryPresent) {
                this.copy.removeEdge(cIn);
            }
            if ( copy.contains(cOut)) {
                this.copy.removeEdge(cOut);
            }
            
            cst.next();
        }
        copy.removeNode(newRoot);
        
        EdgeGroup sub = null;
        int idx = 0;
        Node2 subRoot = null;
        // Every subgroup is bound to its own new node before any edges are rebuilt, so nodeOf(sub)
        // resolves in the next loop.
        for ( idx = 0; idx < subgroups.length; idx++) {
            sub = subgroups[idx];
            subRoot = copy.createNode();
            bind(sub, subRoot);
        }
        // The array is indexed by graph edge index and covers each edge and its reverse. A pair
        // that appears in two subgroups' lists is therefore linked only once, with eIn running
        // from subRoot to the opposite node and eOut running back.
        boolean[] crossIsmarked = new boolean[graph.edgeCount()];
        for ( idx = 0; idx < subgroups.length; idx++) {
            sub = subgroups[idx];
            subRoot = nodeOf(sub);
            cst = sub.edges();
            
            while ( cst.hasCurrent()) {
                Edge2 eIn = cst.current();
                Edge2 eOut = owner.reverseOf(eIn);
                Node2 opposite = nodeOf(owner.faceOf(eOut));
                // Пропуск если уже обработано
                if ( crossIsmarked[eIn.index()]) {
                    cst.next();
                    continue;
                }
                link(eIn, copy.createEdge(subRoot, opposite));
                crossIsmarked[eIn.index()] = true;
                
                link(eOut, copy.createEdge(opposite, subRoot));
                crossIsmarked[eOut.index()] = true;
                
                cst.next();
            }
        }
    }
    
    /**
     * The mark is stored in the depth field of the edge's Record.
     */
    public void setMark( Edge2 u, int t) {
        Record lptr = getState(u);
        lptr.depth = t;
    }
    /**
     * Edges that have a copy report STATE_ACTIVE whatever mark is stored; only the other edges
     * read their Record.
     */
    public int getMark( Edge2 u) {
        Edge2 opt = copyOf(u);
        
        if ( opt != null) {
            return STATE_ACTIVE;
        } else {
            Record lptr = getState(u);
            return lptr.depth;
        }
    }
    public void setRoot( Edge2 u, Node2 label) {
        Record lptr = getState(u);
        lptr.label = label;
    }
    public Node2 getRoot( Edge2 u) {
        Record lptr = getState(u);
        Node2 ali = lptr.label;
        
        return ali;
    }
    public Edge2 getPartner( Edge2 u) {
        Edge2 opt = copyOf(u);
        
        return opt;
    }
    /**
     * Records are created lazily, so even a read such as getRoot on an unmarked edge stores a
     * fresh Record for it.
     */
    private Record getState( Edge2 u) {
        Record lptr = (Record)states.get(u);
        
        if ( lptr == null) {
            lptr = createState();
            states.set(u, lptr);
        }
        return lptr;
    }
    private Record createState() {
        return new Record(null);
    }
    private Node2 sourceSet;
    private Node2 targetSet;
    /**
     * Holds the temporary edges added for the current query, which clearPending removes.
     */
    private EdgeUpdate pendingNodes;
}
