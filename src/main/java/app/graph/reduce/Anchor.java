/*
 * Empty class with no members; ChainListener's package constructor takes one as an extra argument.
 */
package app.graph.reduce;

class Anchor
{
}
