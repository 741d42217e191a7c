/*
 * Formats a backend memory usage snapshot as text, either as a one-line status bar summary or as a
 * multi-line report of memory sizes and garbage collection counts. Both outputs render byte counts
 * through the same megabyte formatter.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.openapi.util.NlsSafe
import com.jetbrains.rider.model.RdMemoryUsageState

object RiderMemoryUsagePresenter {
    /**
     * Integer division truncates to whole mebibytes, so 1,572,864 bytes shows as 1M and anything
     * under 1,048,576 bytes shows as 0M.
     */
    @NlsSafe private fun formatMemory(memory: Long): String = "${memory / 1024 / 1024}M"

    @NlsSafe fun getStatusBarText(state: RdMemoryUsageState) = "${formatMemory(state.allocatedManagedMemory)} in ${formatMemory(state.workingSet)}"

    @Suppress("unused", "NLSUnlocalized")
    @NlsSafe
    fun getDetailedText(state: RdMemoryUsageState, lineSeparator: String,  wrapInPre: Boolean = false) = buildString {
        if (wrapInPre)
            append("<pre>")

        appendLine(lineSeparator, "*** Backend Memory Usage ***")
        appendLine(lineSeparator, "Allocated managed memory : ${formatMemory(state.allocatedManagedMemory)}")
        appendLine(lineSeparator, "Working set              : ${formatMemory(state.workingSet)}")
        appendLine(lineSeparator, "Private memory size      : ${formatMemory(state.privateMemorySize)}")
        appendLine(lineSeparator, "Virtual memory size      : ${formatMemory(state.virtualMemorySize)}")

        appendLine(lineSeparator, "GC(0)   : ${state.collectionCount0}")
        appendLine(lineSeparator, "GC(1)   : ${state.collectionCount1}")
        appendLine(lineSeparator, "GC(2)   : ${state.collectionCount2}")
        appendLine(lineSeparator, "GC(LOH) : ${state.collectionCountLoh}")

        if (wrapInPre)
            append("</pre>")
    }

    private fun StringBuilder.appendLine(lineSeparator: String, text: String) = append(text + lineSeparator)
}
