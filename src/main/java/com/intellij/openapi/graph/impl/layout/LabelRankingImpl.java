/*
 * Adapts a core label ranking to the public API: getProfit unwraps the label candidate to its core
 * type and returns the core ranking's score as a plain double.
 */
package com.intellij.openapi.graph.impl.layout;

import app.layout.CoreLabelCandidate;
import app.layout.CoreLabelRanking;

import com.intellij.openapi.graph.impl.GraphBase;
import com.intellij.openapi.graph.layout.LabelCandidate;
import com.intellij.openapi.graph.layout.LabelRanking;

public class LabelRankingImpl extends GraphBase implements LabelRanking
{
  private final CoreLabelRanking _delegee;

  public LabelRankingImpl(final CoreLabelRanking delegee)
  {
    super(delegee);
    this._delegee = delegee;
  }


  public double getProfit(final LabelCandidate _labelCandidate)
  {
    return _delegee.getProfit((CoreLabelCandidate) GraphBase.unwrap(_labelCandidate, CoreLabelCandidate.class));
  }
}
