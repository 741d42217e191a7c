/*
 * Layout is delegated to the core layouter when one is set, and with none the stage accepts any
 * graph and leaves it unchanged. The label settings are plain flags kept apart from each other and
 * read only through their getters here.
 */
package app.layout;

/**
 * A stage that runs its core layouter with the settings that say how label layouts are taken in
 * and written back. All settings start off.
 */
public class CoreLabelLayoutTranslator implements CoreLayoutStage {
  /**
   * Null until setCoreLayouter is called, and it may be set back to null.
   */
  private CoreLayouter core;
  /**
   * Every flag is false on construction, and each setter changes only its own field.
   */
  private boolean autoFlipping;
  private boolean resettingNodeLabelOrientation;
  private boolean resettingEdgeLabelOrientation;
  private boolean writeBackEdgeLabels;
  private boolean writeBackRelativeEdgeLabelLocation;
  private boolean writeBackNodeLabels;
  private boolean writeBackRelativeNodeLabelLocation;
  private boolean translateNodeLabels;
  private boolean translateEdgeLabels;

  public void setCoreLayouter(CoreLayouter layouter) {
    this.core = layouter;
  }

  public CoreLayouter getCoreLayouter() {
    return core;
  }

  /**
   * With no core layouter, any graph is accepted, so canLayout is true even though doLayout will
   * do nothing.
   */
  public boolean canLayout(CoreLayoutGraph graph) {
    return core == null || core.canLayout(graph);
  }

  /**
   * None of the label flags are consulted here: the graph goes to the core layouter as it is.
   */
  public void doLayout(CoreLayoutGraph graph) {
    if (core != null) {
      core.doLayout(graph);
    }
  }

  public boolean isAutoFlippingEnabled() {
    return autoFlipping;
  }

  public void setAutoFlippingEnabled(boolean b) {
    autoFlipping = b;
  }

  public boolean isResettingNodeLabelOrientation() {
    return resettingNodeLabelOrientation;
  }

  public void setResettingNodeLabelOrientation(boolean b) {
    resettingNodeLabelOrientation = b;
  }

  public boolean isResettingEdgeLabelOrientation() {
    return resettingEdgeLabelOrientation;
  }

  public void setResettingEdgeLabelOrientation(boolean b) {
    resettingEdgeLabelOrientation = b;
  }

  public boolean isWriteBackEdgeLabelsEnabled() {
    return writeBackEdgeLabels;
  }

  public void setWriteBackEdgeLabelsEnabled(boolean b) {
    writeBackEdgeLabels = b;
  }

  /**
   * Independent of isWriteBackEdgeLabelsEnabled, so turning on relative write-back does not turn
   * on edge write-back.
   */
  public boolean isWriteBackRelativeEdgeLabelLocationEnabled() {
    return writeBackRelativeEdgeLabelLocation;
  }

  public void setWriteBackRelativeEdgeLabelLocationEnabled(boolean b) {
    writeBackRelativeEdgeLabelLocation = b;
  }

  public boolean isWriteBackNodeLabelsEnabled() {
    return writeBackNodeLabels;
  }

  public void setWriteBackNodeLabelsEnabled(boolean b) {
    writeBackNodeLabels = b;
  }

  /**
   * Independent of isWriteBackNodeLabelsEnabled, so each of the two has to be set on its own.
   */
  public boolean isWriteBackRelativeNodeLabelLocationEnabled() {
    return writeBackRelativeNodeLabelLocation;
  }

  public void setWriteBackRelativeNodeLabelLocationEnabled(boolean b) {
    writeBackRelativeNodeLabelLocation = b;
  }

  /**
   * Translation and write-back are held apart: enabling node translation leaves both node
   * write-back flags as they were.
   */
  public boolean isTranslateNodeLabelsEnabled() {
    return translateNodeLabels;
  }

  public void setTranslateNodeLabelsEnabled(boolean b) {
    translateNodeLabels = b;
  }

  /**
   * The edge counterpart of node translation, with its own field, so the two can differ.
   */
  public boolean isTranslateEdgeLabelsEnabled() {
    return translateEdgeLabels;
  }

  public void setTranslateEdgeLabelsEnabled(boolean b) {
    translateEdgeLabels = b;
  }
}
