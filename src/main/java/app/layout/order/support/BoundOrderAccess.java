package app.layout.order.support;

/**
 * Token that opens the bound comparator's constructor.
 */
final class BoundOrderAccess {
}
