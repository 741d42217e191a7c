package app.layout.order.support;

/**
 * Token that opens the task order comparator's constructor.
 */
final class TaskOrderAccess {
}
