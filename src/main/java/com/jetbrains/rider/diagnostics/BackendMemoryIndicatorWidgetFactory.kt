/*
 * The status bar builds the backend memory widget from this factory and tells it apart by the
 * widget's own id.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.jetbrains.rider.settings.RdClientDotnetBundle

/**
 * Puts the backend's memory indicator into a project's status bar.
 */
class BackendMemoryIndicatorWidgetFactory : StatusBarWidgetFactory {
  override fun getId(): String = BackendMemoryIndicatorWidget.WIDGET_ID

  /**
   * The status bar's settings list shows this localized name.
   */
  override fun getDisplayName(): String = RdClientDotnetBundle.message("memory.usage")

  /**
   * Each call makes a new widget for the given project.
   */
  override fun createWidget(project: Project): StatusBarWidget = BackendMemoryIndicatorWidget(project)
}
