package app.layout;

/**
 * Token that opens the rule comparator's constructor.
 */
final class ComparatorTag {
}
