/*
 * Wraps a library label candidate so that GraphBase.wrap can hand it out as an API LabelCandidate;
 * it adds no methods of its own.
 */
package com.intellij.openapi.graph.impl.layout;

import app.layout.CoreLabelCandidate;
import com.intellij.openapi.graph.impl.GraphBase;
import com.intellij.openapi.graph.layout.LabelCandidate;

/**
 * Adapter over a library label candidate.
 */
public class LabelCandidateImpl extends GraphBase implements LabelCandidate
{
  public LabelCandidateImpl(final CoreLabelCandidate delegee)
  {
    super(delegee);
  }
}
