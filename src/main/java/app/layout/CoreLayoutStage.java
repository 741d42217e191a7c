package app.layout;

/**
 * A layouter that works around another one, its core layouter.
 */
public interface CoreLayoutStage extends CoreLayouter {
  void setCoreLayouter(CoreLayouter layouter);

  CoreLayouter getCoreLayouter();
}
