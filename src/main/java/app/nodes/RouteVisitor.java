/*
 * Callback that applies a NodeStyle to a GraphObject.
 */
package app.nodes;

public interface RouteVisitor {
   void applyTo(GraphObject object, NodeStyle style);
}
