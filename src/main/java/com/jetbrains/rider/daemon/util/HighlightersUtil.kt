package com.jetbrains.rider.daemon.util

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.jetbrains.rdclient.daemon.SuggestionSeveritiesProvider

/**
 * Ordered from most to least severe: error, warning, suggestion, information.
 */
private val RiderDefaultSeverities =  arrayListOf(HighlightSeverity.ERROR, HighlightSeverity.WARNING, SuggestionSeveritiesProvider.SUGGESTION_SEVERITY, HighlightSeverity.INFORMATION)


/**
 * Returns the one shared mutable list, so a change made by any caller is seen by all.
 */
fun getRiderDefaultSeverities() = RiderDefaultSeverities

/**
 * Same checks as RiderInlayListenerAggregator.canHandleEditor, without the SlowOperations wrapper.
 */
fun EditorImpl.canHandleComplexMarkup(): Boolean {
  // Complex markup is ignored for inplace (one-line) editors
  if (isOneLineMode) return false

  if (project == null) return false
  // Only editors of a valid file are handled
  return FileDocumentManager.getInstance().getFile(document)?.isValid == true
}
