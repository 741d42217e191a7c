// Stand-in for the host platform's feature usage tracker: counts how often each feature is used (kept in memory; the
// tip of the day reads no counts here).
package com.intellij.featureStatistics

import java.util.concurrent.ConcurrentHashMap

class FeatureUsageTracker {
  private val counts = ConcurrentHashMap<String, Int>()

  fun triggerFeatureUsed(featureId: String) {
    counts.merge(featureId, 1, Int::plus)
  }

  /** How many times [featureId] has been used. */
  fun getUsageCount(featureId: String): Int = counts[featureId] ?: 0

  companion object {
    private val tracker = FeatureUsageTracker()

    @JvmStatic
    fun getInstance(): FeatureUsageTracker = tracker
  }
}
