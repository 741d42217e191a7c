// Stand-in for the host platform's metric event: a state collector's event with its field values.
package com.intellij.internal.statistic.beans

data class MetricEvent(val eventId: String, val data: Map<String, Any?>)
