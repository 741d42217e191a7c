package app.nodes;

/**
 * A named set of renderers for node realizers; each role may be absent (null).
 */
final class RealizerConfig {
  final String name;
  NodePainter painter;
  NodeLabelPainter labelPainter;
  NodeSizer sizer;
  NodeLabeler labeler;
  NodeHitTester hitTester;
  NodeRouter router;
  NodeSelector selector;
  NodeDrawer drawer;
  NodeBounds bounds;
  RouteVisitor visitor;
  NodeBehavior behavior;
  app.treeview.NodeDecorator decorator;
  NodeShape shape;
  NodeOverlayPainter overlay;
  NodeAlignment alignment;
  NodeSizeProvider sizeProvider;
  NodeFinalizer finalizer;

  RealizerConfig(String name) {
    this.name = name;
  }
}
