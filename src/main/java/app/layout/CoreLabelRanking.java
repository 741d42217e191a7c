package app.layout;

/**
 * Tells how good a label candidate is; higher is better.
 */
public interface CoreLabelRanking {
  double getProfit(CoreLabelCandidate candidate);
}
