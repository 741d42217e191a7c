package routing.sweep;

/**
 * Token that opens the node mapper's constructor.
 */
final class MapperAccess {
}
