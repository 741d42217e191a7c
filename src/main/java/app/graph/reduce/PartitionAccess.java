package app.graph.reduce;

/**
 * Token that opens the partition's constructor.
 */
final class PartitionAccess {
}
