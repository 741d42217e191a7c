package app.nodes;

import core.geom.ArrowStyle;

/**
 * An editing mode that works relative to an anchor point.
 */
public class AnchoredEditMode extends Mode {
  private ArrowStyle anchor;

  public ArrowStyle getAnchor() {
    return anchor;
  }

  public void setAnchor(ArrowStyle anchor) {
    this.anchor = anchor;
  }
}
