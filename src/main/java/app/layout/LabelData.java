package app.layout;

/**
 * An edge label as the label stage sees it: its layout and where along the edge it wants to go.
 */
public class LabelData {
  /**
   * Where along its edge a label wants to go.
   */
  public static class Placement {
    /**
     * Anywhere; placed at the middle of the edge.
     */
    public static final int ANYWHERE = 0;
    public static final int AT_SOURCE = 1;
    public static final int AT_TARGET = 2;

    private final int edgePosition;

    public Placement(int edgePosition) {
      this.edgePosition = edgePosition;
    }

    public int getEdgePosition() {
      return edgePosition;
    }
  }

  private final CoreEdgeLabelLayout label;
  private final Placement placement;

  public LabelData(CoreEdgeLabelLayout label, int edgePosition) {
    this.label = label;
    this.placement = new Placement(edgePosition);
  }

  public CoreEdgeLabelLayout getLabel() {
    return label;
  }

  public Placement getPlacement() {
    return placement;
  }
}
