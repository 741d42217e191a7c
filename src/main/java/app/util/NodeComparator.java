package app.util;

/**
 * A comparator of graph nodes.
 */
public interface NodeComparator extends java.util.Comparator {
}
