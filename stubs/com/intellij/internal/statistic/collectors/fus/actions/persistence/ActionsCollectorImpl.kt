// Stand-in for the host platform's statistics of performed actions: each invocation is written to the log with its fields.
package com.intellij.internal.statistic.collectors.fus.actions.persistence

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.internal.statistic.eventLog.events.ObjectEventData
import com.intellij.internal.statistic.eventLog.events.ObjectEventField
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

object ActionsEventLogGroup {
  @JvmField val GROUP = EventLogGroup("actions", 1)
  /** The action's own fields. */
  @JvmField val ADDITIONAL = ObjectEventField("additional")
}

object ActionsCollectorImpl {
  /** Logs that [action] was performed (by [event], when there is one), with the fields [customDataProvider] adds. */
  @JvmStatic
  fun recordActionInvoked(project: Project?, action: AnAction, event: AnActionEvent?, customDataProvider: (MutableList<EventPair<*>>) -> Unit) {
    val fields = ArrayList<EventPair<*>>()
    customDataProvider(fields)
    val data = linkedMapOf<String, Any?>("action_id" to (ActionManager.getInstance().getId(action) ?: action.javaClass.name))
    event?.let { data["place"] = it.place }
    fun flatten(pairs: List<EventPair<*>>, prefix: String) {
      for (pair in pairs) {
        val value = pair.data
        if (value is ObjectEventData) flatten(value.data, prefix + pair.field.name + ".") else data[prefix + pair.field.name] = (value as? com.intellij.lang.Language)?.getID() ?: value
      }
    }
    flatten(fields, "")
    ActionsEventLogGroup.GROUP.log("action.invoked", data)
  }
}
