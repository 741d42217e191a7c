package app.layout.grouping;

/**
 * Token that opens the subset runnable's constructor.
 */
final class AccessMarker
{
}
