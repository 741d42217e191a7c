/*
 * Gathers, for one node, the sorted positions at which its edges are bound on the left and on the
 * right, and checks whether an entry keeps enough distance from its neighbours. The constructor
 * takes bounds from the left edges, the right edges and the node view's successors list, records a
 * BoundEntry per edge in an edge map and keeps trimmed ascending position arrays. conflicts then
 * searches the array for the entry's side and tests the neighbouring bounds against the margin and
 * the conflict's spacing.
 */
package app.layout.order.support;

import core.geom.ArrowStyle;
import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.HullNode;
import app.graph.Node2;
import app.layout.Constraint;
import app.layout.CoreLayoutGraph;
import app.util.Maps;
import java.util.Arrays;

class SlackIndex {
    // Properties

    private final EdgeMap entries;
    private final Node2 owner;
    private final double margin;

    private double[] leftBounds;
    private double[] rightBounds;

    private SlackIndex(Node2 owner, ViewLookup tasks, CoreLayoutGraph layout, double margin) {
        boolean notMeta = Toggles.active;

        double[]      leftValues;
        double[]      rightValues;
        NodeView      node;
        TaskView      task;
        int           leftIndex;
        int           rightIndex;
        int           atSource;
        Edge2         edge;
        EdgeCursor    radius;
        HullNode      traversor;
        Constraint    constraint;

        this.owner   = owner;
        this.margin  = margin;
        this.entries = Maps.createEdgeMap();

        // Left bounds from the left edges.

        node       = tasks.nodeViewOf(owner);
        leftIndex  = 0;
        // Capacity is the side's edge count plus the node view's depth; the successors-list pass
        // below appends to the same arrays, and only the filled prefix is kept at the end.
        leftValues = new double[owner.leftCount() + node.getDepth()];
        radius     = owner.leftEdges();

        while (radius.hasNext()) {
            edge       = radius.current();
            constraint = tasks.viewOf(edge).getVisibleStart();

            if (notMeta) {
                break;
            }

            // Left edges count when their visible start matches conflict code 2, right edges when
            // their visible finish matches code 1; the stored position is the amount of the arrow
            // at that end.
            if (Conflict.matches(constraint, (byte) 2)) {
                ArrowStyle arrow = layout.sourceArrow(edge);
                double    amount = arrow.amount();

                this.entries.put(edge, new BoundEntry(owner, false, amount, null));
                leftValues[leftIndex++] = amount;
            }

            radius.advance();
        }

        // Right bounds from the right edges.

        rightIndex  = 0;
        rightValues = new double[owner.rightCount() + node.getDepth()];
        radius      = owner.rightEdges();

        while (radius.hasNext()) {
            edge       = radius.current();
            constraint = tasks.viewOf(edge).getVisibleFinish();

            if (Conflict.matches(constraint, (byte) 1)) {
                ArrowStyle arrow = layout.targetArrow(edge);
                double     amount = arrow.amount();

                this.entries.put(edge, new BoundEntry(owner, true, amount, null));
                rightValues[rightIndex++] = amount;
            }

            radius.advance();

            if (notMeta) {
                break;
            }
        }

        // Bounds from the node's additional edges.

        traversor = node.getSuccessorsList();

        while (traversor != null) {
            edge    = (Edge2) traversor.item();
            task    = tasks.viewOf(edge);

            if (notMeta) {
                return;
            }

            // An edge counts when the owner is its source, using its visible start and source
            // arrow, or its target, using its visible finish and target arrow; edges touching
            // neither are skipped.
            atSource = edge.getSource() == owner ? 1 : 0;

            // The do-while(false) block lets break end the work for this edge: a null constraint
            // records nothing, and a start-binding constraint goes to the left bounds only, so the
            // finish branch is reached only for constraints that bind the finish and not the
            // start.
            do if (atSource != 0 || edge.getTarget() == owner) {
                constraint = atSource != 0 ? task.getVisibleStart() : task.getVisibleFinish();

                if (constraint == null) {
                    break;
                }

                ArrowStyle arrow = atSource != 0 ? layout.sourceArrow(edge) : layout.targetArrow(edge);
                double     amount = arrow.amount();

                if (constraint.bindsStart()) {
                    // A later put for the same edge replaces its earlier entry in the map, while
                    // every recorded position stays in the arrays.
                    this.entries.put(edge, new BoundEntry(owner, false, amount, null));
                    leftValues[leftIndex++] = amount;

                    if (!notMeta) {
                        break;
                    }
                }

                if (constraint.bindsFinish()) {
                    this.entries.put(edge, new BoundEntry(owner, true, amount, null));
                    rightValues[rightIndex++] = amount;
                }
            } while (false);

            traversor = traversor.next();

            if (notMeta) {
                break;
            }
        }

        this.leftBounds = new double[leftIndex];
        System.arraycopy(leftValues, 0, this.leftBounds, 0, leftIndex);

        this.rightBounds = new double[rightIndex];
        System.arraycopy(rightValues, 0, this.rightBounds, 0, rightIndex);

        // The ascending order is what the binary search in conflicts relies on.
        Arrays.sort(this.leftBounds);
        Arrays.sort(this.rightBounds);
    }

    SlackIndex(Node2 owner, ViewLookup tasks, CoreLayoutGraph layout, double margin, SlackIndexAccess access) {
        this(owner, tasks, layout, margin);
    }

    /**
     * Bounds [10, 20, 35], margin 5, entry at 20: spaceBefore 2 and spaceAfter 3 give 15 > 18
     * false and 30 < 23 false, so no conflict; spaceBefore 6 makes 15 > 14 true, a conflict.
     */
    public boolean conflicts(Conflict conflict) {
        BoundEntry entry = conflict.entry();
        double[] array = entry.isRight() ? this.getRightBounds() : this.getLeftBounds();
        double position = entry.position();
        // With equal bounds the search may land on either one; that index then has an equal
        // neighbour, which conflicts whenever the margin plus the space on that side is positive.
        int found = Arrays.binarySearch(array, position);

        // Position is not one of the bounds.

        if (found < 0) {
            // An entry whose position is not among this side's bounds counts as conflicting.
            return true;
        }

        // Too close to the previous bound.

        else if (found > 0 && array[found - 1] + this.margin > position - conflict.spaceBefore()) {
            return true;
        }

        // Too close to the next bound.

        return found + 1 < array.length && array[found + 1] - this.margin < position + conflict.spaceAfter();
    }

    public BoundEntry entryFor(Edge2 edge) {
        return (BoundEntry) this.entries.get(edge);
    }

    /**
     * Both getters hand out the index's own arrays, so writing to them changes later conflict
     * checks and can break the sorted order the search depends on.
     */
    public double[] getLeftBounds() {
        return this.leftBounds;
    }

    public Node2 getOwner() {
        return this.owner;
    }

    public double[] getRightBounds() {
        return this.rightBounds;
    }
}
