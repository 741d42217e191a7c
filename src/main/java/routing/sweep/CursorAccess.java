package routing.sweep;

/**
 * Token that opens the route cursor's constructor to the router.
 */
final class CursorAccess {
}
