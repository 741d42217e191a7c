package routing.sweep;

/**
 * Token that opens the pair conflict resolver's constructor.
 */
final class AccessMarker {
}
