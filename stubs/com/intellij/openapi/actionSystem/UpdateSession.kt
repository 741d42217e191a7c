// Stand-in for the host platform's UpdateSession: the presentations actions got in one update.
package com.intellij.openapi.actionSystem

interface UpdateSession {
  fun presentation(action: AnAction): Presentation

  companion object {
    /** Updates an action whenever its presentation is asked for, in no shared context. */
    @JvmField val EMPTY: UpdateSession = object : UpdateSession {
      override fun presentation(action: AnAction): Presentation = action.templatePresentation.clone()
    }
  }
}
