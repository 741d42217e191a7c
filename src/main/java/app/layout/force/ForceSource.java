package app.layout.force;

/**
 * Works out one force on a node, written into the accumulator it is given and returned.
 */
interface ForceSource {
    Force compute( LayoutNode node, ForceContext context, Accumulator acc );
}
