package app.layout.order.support;

/**
 * The lane a node is drawn in.
 */
class Swimlane {
}
