// Stand-in for the host's FrontendMarkupSuppressor: holds back the backend's markup of a kind while a lifetime lives.
package com.jetbrains.rdclient.daemon

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

enum class MarkupSuppressionKind {
  ADDITION,
  DELETION,
  FULL
}

open class FrontendMarkupSuppressor(private val lifetime: Lifetime) {
  private val counts = HashMap<MarkupSuppressionKind, Int>()

  /** Suppresses markup of [kind] until [lf] (or this suppressor's own lifetime) ends. */
  open fun suppress(lf: Lifetime, kind: MarkupSuppressionKind) {
    if (!lifetime.isAlive) return
    lf.bracketIfAlive({ synchronized(counts) { counts[kind] = (counts[kind] ?: 0) + 1 } },
                      { synchronized(counts) { counts[kind] = (counts[kind] ?: 1) - 1 } })
  }

  fun isSuppressed(kind: MarkupSuppressionKind): Boolean =
    synchronized(counts) { (counts[kind] ?: 0) > 0 || (counts[MarkupSuppressionKind.FULL] ?: 0) > 0 }

  companion object {
    /** The project's markup suppressor, as the plug-in registers it (a project service made with the project's lifetime). */
    @JvmStatic
    fun getInstance(project: com.intellij.openapi.project.Project): FrontendMarkupSuppressor = project.getService(FrontendMarkupSuppressor::class.java)
  }
}
