/*
 * Wraps a core node label candidate; the behaviour inherited from LabelCandidateImpl is built on
 * the same core object given to the constructor.
 */
package com.intellij.openapi.graph.impl.layout;

import app.layout.CoreNodeLabelCandidate;

import com.intellij.openapi.graph.layout.NodeLabelCandidate;

public class NodeLabelCandidateImpl extends LabelCandidateImpl implements NodeLabelCandidate
{
  private final CoreNodeLabelCandidate _delegee;

  public NodeLabelCandidateImpl(final CoreNodeLabelCandidate delegee)
  {
    super(delegee);
    this._delegee = delegee;
  }


}
