// Stand-in for the host platform's PresentationFactory: one presentation per action, copied from its template.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import java.util.concurrent.ConcurrentHashMap

open class PresentationFactory {
  private val presentations = ConcurrentHashMap<AnAction, Presentation>()

  fun getPresentation(action: AnAction): Presentation = presentations.getOrPut(action) { action.templatePresentation.clone() }
}
