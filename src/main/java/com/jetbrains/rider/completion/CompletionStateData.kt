package com.jetbrains.rider.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.jetbrains.rd.ide.model.FocusBehaviour
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import java.util.concurrent.atomic.AtomicInteger

/**
 * The backend completion session of one editor: its state, the items received so far (the first
 * [lightItemsCount] of them light ones), the id of the latest session, and whether the session is
 * kept over the next edit. Items and state change under [lock].
 */
class CompletionStateData {
  val lock = Any()
  val state: IProperty<CompletionSessionState> = Property(CompletionSessionState.Inactive)
  val sessionId = AtomicInteger()
  val allLookupItems: MutableList<LookupElement> = ArrayList()
  var lightItemsCount: Int = 0
  var focusBehaviour: FocusBehaviour = FocusBehaviour.Hard
  var saveSession: Boolean = false

  val hasSession: Boolean get() = state.value != CompletionSessionState.Inactive
}
