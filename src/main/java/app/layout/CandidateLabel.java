package app.layout;

import app.geom.Placement;

/**
 * A node label made up to try a model on: its model, parameter and place are set.
 */
public class CandidateLabel extends CoreNodeLabelLayout {
  public CandidateLabel() {
    super(null, null);
  }

  public void setStrategy(CandidateStrategy strategy) {
    this.strategy = strategy;
  }

  public void setTarget(Object target) {
    this.target = target;
  }

  public void setPlacement(Placement placement) {
    this.placement = placement;
  }
}
