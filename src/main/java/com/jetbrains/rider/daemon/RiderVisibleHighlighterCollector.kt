/*
 * Samples the highlighters visible in open editors and logs them as usage-statistics events. Each
 * editor bound through the text control host gets a markup adapter listener, and every highlighter
 * added there checks the shared last report time. The first highlighter only starts the clock;
 * once the reporting period has passed, a compare-and-exchange lets a single caller claim the
 * report. That caller schedules collection on the application's invokeLater queue, which groups
 * highlighters by inspection class and logs a count and a character total for each group.
 */
package com.jetbrains.rider.daemon

import com.intellij.codeInsight.daemon.impl.EditorTracker
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInspection.LocalInspectionEP
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener
import com.jetbrains.rdclient.daemon.components.FrontendMarkupHost
import com.jetbrains.rdclient.daemon.util.getBackendAttributeId
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener

import java.time.Duration
import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicReference

object RiderVisibleHighlighterCollector : CounterUsagesCollector(), FrontendTextControlHostListener {
    private val GROUP = EventLogGroup("rider.sampling", 1)

    private val INSPECTION_CLASS = EventFields.Class("inspection_class", "The name of inspection that created these highlighters")
    private val HIGHLIGHTER_SIDE = EventFields.Enum<HighlighterSide>("highlighter_side", "whether this highlighter comes from IntelliJ or ReSharper")
    private val COUNT = EventFields.Long("count", "The total amount of visible highlighters of this kind")
    private val CHARS = EventFields.Long("chars", "The sum of the editor characters count occupied by highlightings of this kind")
    private val PATH = EventFields.AnonymizedPath

    private val EVENT = GROUP.registerVarargEvent("viewport.highlighting.sample", INSPECTION_CLASS, HIGHLIGHTER_SIDE, COUNT, CHARS, PATH)

    /**
     * Stays null until the first highlighter is added. Compare-and-exchange on an AtomicReference
     * compares by reference, so only a caller holding the exact instance it read can replace it.
     */
    internal val lastReportTime = AtomicReference<LocalDateTime?>(null)
    /**
     * Increased only by the caller that wins the exchange; while it is zero the period is one
     * hour, afterwards twelve.
     */
    internal var numberOfReportsInCurrentSession = 0

    override fun editorBound(lifetime: Lifetime, appSession: ClientAppSession, textControlId: TextControlId, editorModel: TextControlModel, editor: Editor) {
        val markupHost = FrontendMarkupHost.getMarkupContributor(editor)
        val markupAdaptor = markupHost?.markupAdapter
        markupAdaptor?.addListener(lifetime, object : FrontendMarkupAdapterListener {

            override fun afterAdded(highlighter: RangeHighlighterEx) {
                // Read once, so the same instance is used both for the period check and as the
                // expected value in tryReportStatistics.
                val lastTime = lastReportTime.acquire
                if (lastTime == null) {
                    // Starts the clock without reporting, so nothing is sent until a full period
                    // has passed.
                    initLastReportTime()
                } else {
                    val now = LocalDateTime.now()
                    // First report after one hour, subsequent ones every twelve hours
                    val reportPeriod = Duration.ofHours((if (numberOfReportsInCurrentSession == 0) 1L else 12L))
                    // Example: if the clock starts at 10:00, the first report fires on the first
                    // highlighter after 11:00; the time then resets to that moment, and the next
                    // report waits twelve hours.
                    if (lastTime.plus(reportPeriod) < now) {
                        tryReportStatistics(lastTime)
                    }
                }
            }
        })
    }

    private fun tryReportStatistics(expectedLastReportTime: LocalDateTime) {
        // Several listeners can see the same elapsed time at once; the exchange returns the value
        // it found, so only the caller whose expected instance was still current stores the new
        // time and reports.
        val isTimeToReset = lastReportTime.compareAndExchange(expectedLastReportTime, LocalDateTime.now()) == expectedLastReportTime
        if (isTimeToReset) {
            numberOfReportsInCurrentSession++
            reportHighlighterStatistics()
        }
    }

    internal fun initLastReportTime() {
        // Has no effect if a time is already set, so concurrent first highlighters keep whichever
        // time was stored first.
        lastReportTime.compareAndExchange(null, LocalDateTime.now())
    }

    override fun getGroup(): EventLogGroup {
        return GROUP
    }

    enum class HighlighterSide {
        RESHARPER, INTELLIJ
    }

    private fun reportHighlighterStatistics() {
        val application = ApplicationManager.getApplication()
        // Only the first open project is sampled. With no project the method returns, but the
        // report time has already been reset, so the next attempt waits a full period.
        val project = ProjectManager.getInstance().openProjects.firstOrNull() ?: return
        val documentManager = FileDocumentManager.getInstance()
        application.invokeLater {
            collectProjectHighlighterStatistics(project, documentManager)
        }
    }

    private fun getInspectionClassName(it: RangeHighlighter): String? {
        // Gives null when the tooltip is not a HighlightInfo, has no tool id, or no registered
        // local inspection has that short name.
        val tooltipInfo = it.errorStripeTooltip as? HighlightInfo
        val inspectionToolId = tooltipInfo?.inspectionToolId ?: return null
        val implementationClass = LocalInspectionEP.LOCAL_INSPECTION.extensionList
            .firstOrNull { ep -> ep.shortName == inspectionToolId }?.implementationClass
        return implementationClass
    }

    private fun collectProjectHighlighterStatistics(project: Project, documentManager: FileDocumentManager) {
        for (editor in EditorTracker.getInstance(project).activeEditors) {
            if (editor.isDisposed) continue
            // A file is needed for the anonymized path field, so editors without one are skipped.
            val file = editor.virtualFile ?: documentManager.getFile(editor.document) ?: continue
            // Passing false means no markup model is created; documents without one are skipped.
            val markupModel = DocumentMarkupModel.forDocument(editor.document, project, false) ?: continue
            val allHighlighters = markupModel.allHighlighters ?: continue
            val visibleRange = editor.calculateVisibleRange()
            // Keeps highlighters that overlap the visible range, so one that starts above the
            // viewport and reaches into it still counts.
            val visibleHighlighters = allHighlighters.filterTo(mutableListOf<RangeHighlighter>()) { it.textRange.intersects(visibleRange) }
            // All highlighters with no resolvable inspection share the null key and are handled as
            // one group.
            val highlightersByInspectionClass = visibleHighlighters.groupBy { getInspectionClassName(it) }
            for ((inspectionClassName, highlighters) in highlightersByInspectionClass) {
                // A name that Class.forName cannot load is treated like a missing name and goes to
                // the split below; each such name still forms its own group.
                val inspectionClass = inspectionClassName?.let { try { Class.forName(it) } catch (e: ClassNotFoundException) { null } }
                if (inspectionClass != null) {
                    EVENT.log(
                        INSPECTION_CLASS.with(inspectionClass),
                        HIGHLIGHTER_SIDE.with(HighlighterSide.INTELLIJ),
                        COUNT.with(highlighters.size.toLong()),
                        CHARS.with(highlighters.sumOf({ it.endOffset - it.startOffset }).toLong()),
                        PATH.with(file.path)
                    )
                }
                else {
                    // Without a known inspection class, split by whether the highlighter comes from the backend
                    val resharperMarkup = highlighters.filter { getBackendAttributeId(it) != null }
                    // Both events are logged even when one side has no highlighters, in which case
                    // count and chars are zero.
                    EVENT.log(
                        INSPECTION_CLASS.with(null),
                        HIGHLIGHTER_SIDE.with(HighlighterSide.RESHARPER),
                        COUNT.with(resharperMarkup.size.toLong()),
                        CHARS.with(resharperMarkup.sumOf({ it.endOffset - it.startOffset }).toLong()),
                        PATH.with(file.path)
                    )
                    // This filter is the complement of the one above, so together they cover every
                    // highlighter in the group once.
                    val intellijMarkup = highlighters.filter { getBackendAttributeId(it) == null }
                    EVENT.log(
                        INSPECTION_CLASS.with(null),
                        HIGHLIGHTER_SIDE.with(HighlighterSide.INTELLIJ),
                        COUNT.with(intellijMarkup.size.toLong()),
                        CHARS.with(intellijMarkup.sumOf({ it.endOffset - it.startOffset }).toLong()),
                        PATH.with(file.path)
                    )
                }
            }
        }
    }
}
