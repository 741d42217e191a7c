// Stand-in for the host platform's AnActionResult: whether an action was performed, ignored, or failed.
package com.intellij.openapi.actionSystem

class AnActionResult private constructor(val isPerformed: Boolean, val failure: Throwable?) {
  val isIgnored: Boolean get() = !isPerformed && failure == null

  companion object {
    @JvmField val PERFORMED = AnActionResult(true, null)
    @JvmField val IGNORED = AnActionResult(false, null)

    @JvmStatic
    fun failed(cause: Throwable) = AnActionResult(false, cause)
  }
}
