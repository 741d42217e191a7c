package app.layout.force;

import java.util.ArrayList;
import java.util.List;

/**
 * Force sources applied together, in the order they joined the group.
 */
class ForceGroup extends ForceChain {
    private final List<ForceSource> members = new ArrayList<>();

    void add( ForceSource source ) {
        members.add(source);
    }

    @Override
    protected List<ForceSource> collectForces( LayoutNode node, ForceContext context ) {
        return members;
    }
}
