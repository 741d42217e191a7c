/*
 * Empty class with no fields, constructors or methods of its own.
 */
package app.graph.reduce;

class Sentinel
{
}
