package app.layout.force;

import java.util.List;

/**
 * An abstract base for force sources that apply a sequence of other force sources.
 */
abstract class ForceChain implements ForceSource {

    /**
     * Applies a chain of forces in sequence on a node according to the specification provided by the model's subclass.
     * The forces are accumulated on the provided accumulator.
     *
     * If no forces are provided, then the forces on the accumulator remain
     * unchanged and the call becomes a no-op.
     *
     * @param node    the node
     * @param context the context
     * @param acc     the accumulator that receives the forces
     * @return the accumulator
     */
    public Force compute( LayoutNode node, ForceContext context, Accumulator acc ) {
        // A null or empty list returns acc unchanged.
        final List<ForceSource> forceChain = collectForces(node, context);
        if ( forceChain == null || forceChain.isEmpty() ) {
            // no forces to apply
            return acc;
        }

        // One scratch accumulator serves all sources. It is reset before each compute, so a source
        // never sees an earlier source's result, and only acc sums them.
        Accumulator scratch = new Scratch();
        for ( int i = 0; i < forceChain.size(); i++ ) {
            final ForceSource fs = forceChain.get(i);
            scratch.reset();
            acc.add(fs.compute(node, context, scratch));
        }

        return acc;
    }

    /**
     * Collect the force sources to apply to the node.
     *
     * @param node    the node.
     * @param context the context.
     * @return the force sources to apply, or null or an empty list for none.
     */
    protected abstract List<ForceSource> collectForces( LayoutNode node, ForceContext context );

}
