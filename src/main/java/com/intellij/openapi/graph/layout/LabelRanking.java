package com.intellij.openapi.graph.layout;

/**
 * Tells how good a label candidate is.
 */
public interface LabelRanking {
  double getProfit(LabelCandidate candidate);
}
