// Stand-in for the host platform's overlay progress over a component: shown once [delayInMillis] have passed while the
// owner keeps calling interact(); this headless host has nothing to paint, so it only keeps time and the cancel flag.
package com.intellij.openapi.progress.util

import com.intellij.openapi.Disposable
import java.awt.Component

class PotemkinOverlayProgress(val component: Component?) : Disposable {
  var delayInMillis: Int = 0
  private val start = System.currentTimeMillis()
  @Volatile var isCanceled: Boolean = false
    private set
  /** Whether the progress would be on show now. */
  var isShown: Boolean = false
    private set

  fun interact() {
    if (!isShown && System.currentTimeMillis() - start >= delayInMillis) isShown = true
  }

  fun cancel() {
    isCanceled = true
  }

  override fun dispose() {
    isShown = false
  }
}
