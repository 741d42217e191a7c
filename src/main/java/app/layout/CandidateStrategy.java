package app.layout;

import app.geom.Placement;
import app.graph.CoreYList;
import core.geom.CoreYDimension;

/**
 * A model of where a node label may go: a parameter names a place relative to the node.
 */
public interface CandidateStrategy {
  Object getDefault();

  /**
   * The place of a label of the size for the parameter.
   */
  Placement place(CoreYDimension size, NodeLayout node, Object parameter);

  /**
   * The parameter that comes closest to the placement.
   */
  Object createParameter(Placement placement, NodeLayout node);

  /**
   * The candidates (CoreNodeLabelCandidate) the model offers for the label.
   */
  CoreYList getCandidates(CoreNodeLabelLayout label, NodeLayout node);
}
