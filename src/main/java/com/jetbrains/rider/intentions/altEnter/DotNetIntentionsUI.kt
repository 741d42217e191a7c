package com.jetbrains.rider.intentions.altEnter

import com.intellij.codeInsight.daemon.impl.IntentionsUI
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.atomic.AtomicInteger

/** The project's intentions UI while the Alt+Enter menu is built from the backend: it may be kept from hiding. */
class DotNetIntentionsUI : IntentionsUI() {
  private val hideSuppressions = AtomicInteger()

  /** Whether the UI must not hide now. */
  val isHideSuppressed: Boolean get() = hideSuppressions.get() > 0

  /** Keeps the UI from hiding until the returned disposable is disposed. */
  fun suppressHide(): Disposable {
    hideSuppressions.incrementAndGet()
    return Disposer.newDisposable().also { Disposer.register(it) { hideSuppressions.decrementAndGet() } }
  }
}
