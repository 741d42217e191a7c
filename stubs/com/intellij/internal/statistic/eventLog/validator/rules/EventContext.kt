// Stand-in for the host platform's event context given to validation rules: the event's id and its data.
package com.intellij.internal.statistic.eventLog.validator.rules

class EventContext(val eventId: String, val eventData: Map<String, Any?>)
