// Stand-in for the host platform's usage statistics: this host sends nothing anywhere; a logged event is
// written to the log as "group.event {field=value, ...}".
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.EventId2
import com.intellij.internal.statistic.eventLog.events.EventId3
import com.intellij.internal.statistic.eventLog.events.VarargEventId
import com.intellij.openapi.diagnostic.Logger

class EventLogGroup(val id: String, val version: Int) {
  fun registerEvent(eventId: String): EventId = EventId(this, eventId)
  fun <T> registerEvent(eventId: String, field: EventField<in T>): EventId1<T> = EventId1(this, eventId, field)
  fun <T1, T2> registerEvent(eventId: String, field1: EventField<T1>, field2: EventField<T2>): EventId2<T1, T2> =
    EventId2(this, eventId, field1, field2)
  fun <T1, T2, T3> registerEvent(eventId: String, field1: EventField<T1>, field2: EventField<T2>, field3: EventField<T3>): EventId3<T1, T2, T3> =
    EventId3(this, eventId, field1, field2, field3)
  fun registerVarargEvent(eventId: String, vararg fields: EventField<*>): VarargEventId = VarargEventId(this, eventId, fields.toList())

  /** An activity of this group: its start and its end (with how long it took) are logged as events. */
  fun registerIdeActivity(activityName: String?): com.intellij.internal.statistic.IdeActivityDefinition =
    com.intellij.internal.statistic.IdeActivityDefinition(this, activityName)

  /** Writes one event to the log. */
  fun log(eventId: String, data: Map<String, Any?>) {
    LOG.info("$id.$eventId $data")
  }

  companion object {
    private val LOG = Logger.getInstance("#statistics")
  }
}
