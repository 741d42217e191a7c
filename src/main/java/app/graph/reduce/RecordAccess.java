package app.graph.reduce;

/**
 * Token that opens the record's constructor.
 */
final class RecordAccess {
}
