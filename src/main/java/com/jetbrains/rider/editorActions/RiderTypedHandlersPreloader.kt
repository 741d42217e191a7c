/*
 * Forces creation of every extension registered under the backend typed handler extension point
 * when the application starts, except in unit test mode.
 */
package com.jetbrains.rider.editorActions

import com.intellij.ide.ApplicationActivity
import com.intellij.lang.LanguageExtensionPoint
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionNotApplicableException

@Suppress("UnstableApiUsage")
private class RiderTypedHandlersPreloader : ApplicationActivity {

  /**
   * Throwing ExtensionNotApplicableException from the constructor keeps this activity from running
   * in unit test mode.
   */
  init {
    if (ApplicationManager.getApplication().isUnitTestMode) {
      throw ExtensionNotApplicableException.create()
    }
  }

  /**
   * Reading instance on each extension bean creates its handler; the result is discarded.
   */
  override suspend fun execute() {
    ApplicationManager.getApplication()
      .extensionArea
      .getExtensionPoint<LanguageExtensionPoint<*>>("com.intellij.backend.typedHandler")
      .extensionList
      .forEach { it.instance }
  }
}
