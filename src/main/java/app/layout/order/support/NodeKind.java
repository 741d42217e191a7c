package app.layout.order.support;

/**
 * The kind of a node in the lane layout.
 */
enum NodeKind {
    PLAIN
}
