/*
 * Orders edges by a float priority precomputed per edge id from resource membership and finish
 * constraints. The constructor walks each resource's member list, ranking member nodes by their
 * position in it, and for each edge reached from a member stores the rank plus a small offset that
 * depends on the edge's visible finish constraint. compare then only looks up the two stored
 * values.
 */
package app.layout.order.support;

import core.geom.ArrowStyle;
import app.graph.Edge2;
import app.graph.HullNode;
import app.graph.Node2;
import app.layout.Constraint;
import app.layout.CoreLayoutGraph;
import app.util.Comparisons;
import java.util.Comparator;

final class PriorityComparator implements Comparator {
    private final float[] priorities;

    public PriorityComparator(CoreLayoutGraph layout, ResourceList resources, ViewLookup tasks) {
        boolean notMeta = Toggles.active;

        Constraint constraint;
        float      priority;

        int    position;

        // Indexed by edge id, so ids must lie below edgeCount; edges never reached keep priority
        // 0, and an edge reached more than once keeps the last value written.
        this.priorities = new float[layout.edgeCount()];
        position        = 0;

        while (position < resources.size()) {
            Resource resource = resources.at(position);
            int       rank = 0;
            HullNode group = resource.members().firstCell();

            while (group != null) {
                Node2 node = (Node2) group.item();

                for (Edge2 edge = node.firstEdge(); edge != null; edge = edge.nextEdge()) {
                    constraint = tasks.viewOf(edge).getVisibleFinish();
                    ArrowStyle arrow = layout.targetArrow(edge);

                    // The member's rank, shifted by the constraint kind.

                    if (constraint == null || constraint.isLocked()) {
                        priority = (float) (arrow.base / 10000.0);
                    } else {
                        switch (constraint.kind()) {
                            case 4:
                                priority = 0.3F + (float) (arrow.scale / 10000.0);
                                break;
                            case 8:
                                priority = -0.3F - (float) (arrow.scale / 10000.0);
                                break;
                            default:
                                priority = (float) (arrow.base / 10000.0);
                        }
                    }

                    this.priorities[edge.getId()] = rank + priority;

                    if (notMeta) {
                        break;
                    }
                }

                group = group.next();
                rank++;

                if (notMeta) {
                    break;
                }
            }

            position++;

            if (notMeta) {
                return;
            }
        }
    }

    public int compare(Object first, Object second) {
        return Comparisons.compare(this.priorities[((Edge2) first).getId()],
                                    this.priorities[((Edge2) second).getId()]);
    }
}
