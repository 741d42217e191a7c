package app.graph.reduce;

/**
 * Settings of a pass that its stages read: the label stage that handles edge labels (none by
 * default).
 */
public class PassOptions {
  private app.layout.planar.label.LabelPlacer labelStage;

  public app.layout.planar.label.LabelPlacer getLabelStage() {
    return labelStage;
  }

  public void setLabelStage(app.layout.planar.label.LabelPlacer labelStage) {
    this.labelStage = labelStage;
  }
}
