/*
 * Sends one counter usage event, "autopopup.show" in the "rider.completion" group, each time code
 * reports a completion auto-popup being shown. The event carries a language id field checked by a
 * custom validation rule and a duration in milliseconds.
 */
package com.jetbrains.rider.editors.statistic

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId2
import com.intellij.internal.statistic.eventLog.events.LongEventField
import com.intellij.internal.statistic.eventLog.events.StringEventField
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.lang.Language
import com.intellij.openapi.project.Project

object RiderCompletionStatisticCollector : CounterUsagesCollector() {
    val supportedLanguages = listOf(
        "C#", "C++", "Xaml", "Razor", "Blazor"
    )

    override fun getGroup(): EventLogGroup {
        return RIDER_COMPLETION_GROUP
    }

    /**
     * The fields must be declared before the event that uses them, because object properties are
     * initialized top to bottom and registerEvent receives them at that point.
     */
    private val RIDER_COMPLETION_GROUP = EventLogGroup("rider.completion", 1)
    private val AUTOPOPUP_EVENT_FIELD: LongEventField = EventFields.Long("autoPopupTimeMs")
    private val LANGUAGE_FIELD: StringEventField = EventFields.StringValidatedByCustomRule("extensionsWithErrors", ValidationRule::class.java)
    private val RIDER_AUTOPOPUP_SHOWN: EventId2<String?, Long> = RIDER_COMPLETION_GROUP.registerEvent("autopopup.show", LANGUAGE_FIELD, AUTOPOPUP_EVENT_FIELD)

    fun logAutoPopupShown(project: Project, language: Language, time: Long) {
        // The raw language id is passed on, and ValidationRule decides what value is actually
        // recorded for it.
        RIDER_AUTOPOPUP_SHOWN.log(project, language.id, time)
    }
}
