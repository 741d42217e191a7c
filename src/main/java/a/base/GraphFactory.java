package a.base;

/**
 * Makes new, empty graphs of one kind.
 */
public interface GraphFactory {
  Object createGraph();
}
