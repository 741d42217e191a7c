package com.jetbrains.rider.intentions.altEnter

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import org.jetbrains.concurrency.Promise

/** Makes a model of part of the Alt+Enter menu; the menu shows the models of all factories, in order of priority. */
interface BulbMenuModelFactory {
  fun getPriority(): Int

  /** The model for [editor]; the promise brings null when this factory has nothing to show. */
  fun create(lifetime: Lifetime, editor: Editor, project: Project): Promise<PopupModel?>

  /** Whether the factory asks the backend, so it has nothing to give without one. */
  fun needsBackend(): Boolean = false
}

/** Priorities of factories: a lower value comes first. */
enum class BulbMenuModelFactoryPriority(val value: Int) {
  First(0),
  Normal(100),
  Last(1000)
}

/** The factory of the popup menu of an inlay hint, asked of the backend by the hint's highlighter id. */
class ReSharperInlayHintPopupMenuModelFactory(highlighterId: Long) :
  BulbMenuModelFactory by ReSharperPopupMenuModelFactory(ReSharperInlayHintPopupInvocationRequest(highlighterId))
