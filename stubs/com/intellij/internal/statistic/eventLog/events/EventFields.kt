// Stand-in for the host platform's usage-statistics event fields and events (see EventLogGroup).
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.project.Project

abstract class EventField<T>(val name: String) {
  infix fun with(data: T): EventPair<T> = EventPair(this, data)
}

class EventPair<T>(val field: EventField<T>, val data: T)

class StringEventField(name: String) : EventField<String?>(name)
class IntEventField(name: String) : EventField<Int>(name)
class LongEventField(name: String) : EventField<Long>(name)
class BooleanEventField(name: String) : EventField<Boolean>(name)
class EnumEventField<T : Enum<*>>(name: String) : EventField<T>(name)
class ClassEventField(name: String) : EventField<Class<*>?>(name)
class StringListEventField(name: String) : EventField<List<String>>(name)

object EventFields {
  /**
   * The allowed values are ignored here, so any string is logged; the platform's field checks
   * values against this list.
   */
  @JvmStatic fun String(name: String, allowedValues: List<String>): StringEventField = StringEventField(name)
  /**
   * The regexp reference is ignored here and the value is logged as given; the platform's field
   * validates values against it.
   */
  @JvmStatic fun StringValidatedByRegexpReference(name: String, regexpRef: String): StringEventField = StringEventField(name)
  /**
   * The rule class is ignored here and the value is logged as given; the platform's field
   * validates values with that rule.
   */
  @JvmStatic fun StringValidatedByCustomRule(name: String, ruleClass: Class<*>): StringEventField = StringEventField(name)
  @JvmStatic fun StringListValidatedByCustomRule(name: String, ruleClass: Class<*>): StringListEventField = StringListEventField(name)
  @JvmStatic fun Int(name: String): IntEventField = IntEventField(name)
  @JvmStatic fun Long(name: String): LongEventField = LongEventField(name)
  @JvmStatic fun Boolean(name: String): BooleanEventField = BooleanEventField(name)
  inline fun <reified T : Enum<*>> Enum(name: String): EnumEventField<T> = EnumEventField(name)
  @JvmStatic fun <T : Enum<*>> Enum(name: String, enumClass: Class<T>): EnumEventField<T> = EnumEventField(name)
  @JvmField val DurationMs: LongEventField = LongEventField("duration_ms")
  @JvmStatic fun Long(name: String, description: String?): LongEventField = LongEventField(name)
  @JvmStatic fun Class(name: String, description: String?): ClassEventField = ClassEventField(name)
  inline fun <reified T : Enum<*>> Enum(name: String, description: String?): EnumEventField<T> = EnumEventField(name)
  /** A file path, which a real log would anonymize. */
  @JvmField val AnonymizedPath: StringEventField = StringEventField("file_path")

  /** The language of the file the event happened in. */
  @JvmField val CurrentFile: EventField<com.intellij.lang.Language?> = LanguageEventField("current_file")
  /** A language the event is about. */
  @JvmField val Language: EventField<com.intellij.lang.Language?> = LanguageEventField("lang")
}

open class EventId(private val group: EventLogGroup, private val eventId: String) {
  fun log() = group.log(eventId, emptyMap())
  /**
   * The project is dropped here and the event is logged with no data; the platform adds the
   * project to the event's data.
   */
  fun log(project: Project?) = log()
}

class EventId1<T>(private val group: EventLogGroup, private val eventId: String, private val field: EventField<in T>) {
  fun log(value: T) = group.log(eventId, mapOf(field.name to value))
  fun log(project: Project?, value: T) = log(value)
  /** The event with [value] as a metric of a state collector. */
  fun metric(value: T): com.intellij.internal.statistic.beans.MetricEvent = com.intellij.internal.statistic.beans.MetricEvent(eventId, mapOf(field.name to value))
}

class EventId2<T1, T2>(private val group: EventLogGroup, private val eventId: String, private val field1: EventField<T1>, private val field2: EventField<T2>) {
  fun log(value1: T1, value2: T2) = group.log(eventId, mapOf(field1.name to value1, field2.name to value2))
  fun log(project: Project?, value1: T1, value2: T2) = log(value1, value2)
}

class EventId3<T1, T2, T3>(private val group: EventLogGroup, private val eventId: String, private val field1: EventField<T1>,
                           private val field2: EventField<T2>, private val field3: EventField<T3>) {
  fun log(value1: T1, value2: T2, value3: T3) = group.log(eventId, mapOf(field1.name to value1, field2.name to value2, field3.name to value3))
  fun log(project: Project?, value1: T1, value2: T2, value3: T3) = log(value1, value2, value3)
}

class VarargEventId(private val group: EventLogGroup, private val eventId: String, val fields: List<EventField<*>>) {
  fun log(vararg pairs: EventPair<*>) = group.log(eventId, pairs.associate { it.field.name to it.data })
  fun log(project: Project?, vararg pairs: EventPair<*>) = log(*pairs)
  fun log(project: Project?, pairs: List<EventPair<*>>) = log(*pairs.toTypedArray())
}

class LanguageEventField(name: String) : EventField<com.intellij.lang.Language?>(name)

/** Fields kept together under one field of an event. */
class ObjectEventData(val data: List<EventPair<*>>)

class ObjectEventField(name: String) : EventField<ObjectEventData>(name)
