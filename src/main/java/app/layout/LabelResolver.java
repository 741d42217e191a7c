package app.layout;

import app.geom.RouteNode;

/**
 * Turns a size kept in a data map into the value a reader is to see.
 */
interface LabelResolver {
  Object resolve(RouteNode size);
}
