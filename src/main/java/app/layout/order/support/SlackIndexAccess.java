package app.layout.order.support;

/**
 * Token that opens the slack index's constructor.
 */
final class SlackIndexAccess {
}
