/*
 * Records usage statistics for a popup in an IntelliJ counter event log group that has two events.
 * One event is a click on an action, identified by its id. The other is a finished search,
 * carrying the outcome, the timings and the counters of the session. Callers report through the
 * two public log functions, and the platform reads the group through getGroup.
 */
package com.jetbrains.rider.intentions.altEnter

import com.intellij.internal.statistic.collectors.fus.actions.persistence.ActionRuleValidator
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EnumEventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.IntEventField
import com.intellij.internal.statistic.eventLog.events.LongEventField
import com.intellij.internal.statistic.eventLog.events.VarargEventId
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project

object RiderAltEnterUsageCollector : CounterUsagesCollector() {
    private val GROUP = EventLogGroup("rider.ui.popup.alt.enter", 2)

    /**
     * The actionId value passes through ActionRuleValidator, so values that rule rejects are not
     * recorded as given.
     */
    private val CLICK: EventId1<String> = GROUP.registerEvent("blessed.action.click",
        EventFields.StringValidatedByCustomRule("actionId", ActionRuleValidator::class.java))

    fun logBlessedActionClick(project: Project?, actionId: String) {
        // With no project, the click is still logged, but without project context.
        if (project == null) CLICK.log(actionId) else CLICK.log(project, actionId)
    }

    private val FINISH_TYPE: EnumEventField<SearchEndType> = EventFields.Enum("finish_type", SearchEndType::class.java)
    private val SESSION_DURATION: LongEventField = EventFields.Long("session_duration")
    private val SELECTED_INDEX: IntEventField = EventFields.Int("selected_index")
    private val SELECTION_CHANGED: IntEventField = EventFields.Int("selection_changed")
    private val TYPING: IntEventField = EventFields.Int("typing")
    private val BACKSPACES: IntEventField = EventFields.Int("backspaces")
    private val QUERY_LENGTH: IntEventField = EventFields.Int("query_length")
    private val TIME_TO_SHOW: LongEventField = EventFields.Long("time_to_show")

    /**
     * Kotlin object properties initialize in textual order, so this registration must stay below
     * the field declarations it lists; moved above them, it would receive uninitialized fields.
     */
    private val SEARCH_FINISHED: VarargEventId = GROUP.registerVarargEvent(
        "search.finished", FINISH_TYPE, SESSION_DURATION, SELECTED_INDEX, SELECTION_CHANGED, TYPING, BACKSPACES,
        QUERY_LENGTH, TIME_TO_SHOW)

    fun logSearchEnded(
        project: Project,
        finishType: SearchEndType,
        selectedIndex: Int,
        sessionDuration: Long,
        currentSession: GotoActionMenuTracker.GotoActionSearchInfo
    ) {
        // Each field is paired with its value here. The finish type, the duration and the selected
        // index come from the caller. The typing, backspace, selection and query counters come
        // from the tracker's session info.
        SEARCH_FINISHED.log(project, listOf(FINISH_TYPE.with(finishType),
            SESSION_DURATION.with(sessionDuration), SELECTED_INDEX.with(selectedIndex),
            SELECTION_CHANGED.with(currentSession.selectionChanged), TYPING.with(currentSession.typingCount),
            BACKSPACES.with(currentSession.backspacesCount), QUERY_LENGTH.with(currentSession.queryLength),
            TIME_TO_SHOW.with(currentSession.lastSearchStartTime)
        ))
    }

    /**
     * Exposes GROUP so the platform can find the events registered on it.
     */
    override fun getGroup(): EventLogGroup = GROUP
}
