/*
 * Declares an empty package-private Route type with no members.
 */
package routing.sweep;

class Route {
}
