/*
 * Helpers that turn platform completion state into backend model values. They cover feature
 * switches that depend on the patch engine and a registry key, mapping completion types to modes,
 * and choosing a lookup focus from the backend's focus behaviour.
 */
package com.jetbrains.rider.completion

import com.intellij.codeInsight.CodeInsightSettings
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupFocusDegree
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.ide.model.CompletionMode
import com.jetbrains.rd.ide.model.FocusBehaviour
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rdclient.patches.isPatchEngineEnabled

/**
 * This is true only when the patch engine is off and the registry flag is set.
 */
fun isTypingSessionCompletionPreemptivenessEnabled() : Boolean =
  isTypingSessionCompletionEnabled()
  && Registry.`is`("rider.completion.preemptiveness.enabled")

fun isTypingSessionCompletionEnabled() : Boolean = !isPatchEngineEnabled()

@RiderOnly
fun CompletionType.toModel() = when(this) {
  CompletionType.BASIC -> CompletionMode.Basic
  CompletionType.SMART -> CompletionMode.Smart
  CompletionType.CLASS_NAME -> CompletionMode.Import
}

@RiderOnly
fun toCompletionMode(type : CompletionType) =
  when (type) {
    CompletionType.BASIC -> CompletionMode.Basic
    CompletionType.SMART -> CompletionMode.Smart
    CompletionType.CLASS_NAME -> CompletionMode.Import
    else -> CompletionMode.Basic
  }

/**
 * For SoftWhenEmpty, prefix "" gives UNFOCUSED, prefix "a" gives FOCUSED when selecting
 * suggestions by characters is enabled, and "42" returns defaultFocusValue. Hard and Soft ignore
 * the prefix.
 */
fun FocusBehaviour.matchWithPrefix(defaultFocusValue: LookupFocusDegree, prefix: String): LookupFocusDegree {
  Logger.getInstance("#com.jetbrains.rdclient.completion").trace("applying focus behaviour from backend. Value is $this")
  return when(this) {
    FocusBehaviour.Hard -> LookupFocusDegree.FOCUSED
    FocusBehaviour.Soft -> LookupFocusDegree.UNFOCUSED
    FocusBehaviour.SoftWhenEmpty -> {
      when {
        prefix.isEmpty() -> LookupFocusDegree.UNFOCUSED
        !prefix.all { it.isDigit() } && CodeInsightSettings.getInstance().SELECT_AUTOPOPUP_SUGGESTIONS_BY_CHARS -> LookupFocusDegree.FOCUSED
        else -> defaultFocusValue
      }
    }
  }
}
