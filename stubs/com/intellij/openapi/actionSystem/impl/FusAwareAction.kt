// Stand-in for the host platform's FusAwareAction: an action that adds its own fields to the statistics of its invocations.
package com.intellij.openapi.actionSystem.impl

import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.openapi.actionSystem.AnActionEvent

interface FusAwareAction {
  fun getAdditionalUsageData(event: AnActionEvent): List<EventPair<*>> = emptyList()
}
