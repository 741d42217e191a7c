/*
 * Records statistics for one goto-action search session at a time and reports them when the
 * session ends. searchStarted creates a fresh GotoActionSearchInfo, the change callbacks update
 * it, and searchEnded passes it with the elapsed time to RiderAltEnterUsageCollector, then clears
 * it. With no session, selection changes and extra ends are silently ignored, while pattern and
 * list updates log an error.
 */
package com.jetbrains.rider.intentions.altEnter

import com.intellij.lang.Language
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import java.util.concurrent.TimeUnit

class GotoActionMenuTracker(private val project: Project, editor: EditorEx) :
    GotoActionMenuListener {

    class GotoActionSearchInfo {
        /**
         * Set at construction, so the reported duration runs from the searchStarted call that
         * created this object.
         */
        val sessionStartTime: Long = System.nanoTime()
        var lastSearchStartTime: Long = 0
        var typingCount: Int = 0
        var backspacesCount: Int = 0
        var selectionChanged: Int = 0
        var queryLength: Int = 0
    }

    private var currentSearchSessionInfo: GotoActionSearchInfo? = null
    private val logger = logger<GotoActionMenuTracker>()
    private val language: Language

    init {
        language =
            PsiDocumentManager.getInstance(project).getPsiFile(editor.document)?.language
                ?: Language.ANY
    }

    override fun searchStarted() {
        currentSearchSessionInfo = GotoActionSearchInfo()
    }

    override fun searchEnded(type: SearchEndType, selectedIndex: Int) {
        val currentSearchSessionInfo = currentSearchSessionInfo ?: return
        // Cleared before logging, so a repeated searchEnded returns early instead of reporting the
        // same session twice.
        this.currentSearchSessionInfo = null

        // Truncates to whole milliseconds, for example 2,499,999 ns becomes 2 ms.
        val duration =
            TimeUnit.MILLISECONDS.convert(
                System.nanoTime() - currentSearchSessionInfo.sessionStartTime,
                TimeUnit.NANOSECONDS,
            )

        RiderAltEnterUsageCollector.logSearchEnded(project, type, selectedIndex, duration, currentSearchSessionInfo)
    }

    override fun selectionChanged() {
        val searchSessionInfo = currentSearchSessionInfo ?: return
        searchSessionInfo.selectionChanged = searchSessionInfo.selectionChanged + 1
    }

    override fun patternChanged(previousPattern: String, currentPattern: String) {
        val searchSessionInfo = currentSearchSessionInfo
        if (searchSessionInfo == null) {
            logger.error("No currentSearchSessionInfo during prefix change")
            return
        }
        // Equal lengths, such as one character replaced by another, count as a backspace, not as
        // typing.
        if (previousPattern.length < currentPattern.length) {
            searchSessionInfo.typingCount = searchSessionInfo.typingCount + 1
        } else {
            searchSessionInfo.backspacesCount = searchSessionInfo.backspacesCount + 1
        }
        searchSessionInfo.queryLength = currentPattern.length
    }

    override fun itemListUpdated(timeMs: Long) {
        val searchSessionInfo = currentSearchSessionInfo
        if (searchSessionInfo == null) {
            logger.error("No currentSearchSessionInfo during list update")
            return
        }

        // Overwrites any earlier value, so only the time from the latest list update is kept.
        searchSessionInfo.lastSearchStartTime = timeMs
    }
}
