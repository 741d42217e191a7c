package app.geom;

/**
 * Takes pairs of objects.
 */
public interface BiAcceptor {
  void accept(Object a, Object b);
}
