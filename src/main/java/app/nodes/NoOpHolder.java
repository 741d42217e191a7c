package app.nodes;

/**
 * Empty package-private class.
 */
class NoOpHolder {
}
