package app.layout.order.support;

/**
 * The node that owns a node state, when it has one.
 */
interface Owner {
}
