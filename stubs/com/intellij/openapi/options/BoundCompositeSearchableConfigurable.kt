// Stand-in for the host platform's BoundCompositeSearchableConfigurable: a settings page built by the UI DSL whose panel
// also holds the pages of its parts; it is modified, applied and reset with them.
package com.intellij.openapi.options

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Panel
import javax.swing.JComponent

abstract class BoundCompositeSearchableConfigurable<T : UnnamedConfigurable>(
  private val displayName: String, private val helpTopic: String?, private val id: String
) : SearchableConfigurable {
  private var panel: DialogPanel? = null
  private val shown = ArrayList<UnnamedConfigurable>()

  abstract fun createPanel(): DialogPanel

  abstract fun createConfigurables(): List<T>

  val configurables: List<T> by lazy { createConfigurables() }

  /** Puts [configurable]'s component into a row of [panel]. */
  fun appendDslConfigurable(panel: Panel, configurable: UnnamedConfigurable) {
    val component = configurable.createComponent() ?: return
    shown += configurable
    panel.row { cell(component) }
  }

  override fun getId(): String = id
  override fun getDisplayName(): String = displayName
  override fun getHelpTopic(): String? = helpTopic

  override fun createComponent(): JComponent = panel ?: createPanel().also { panel = it }
  override fun isModified(): Boolean = panel?.isModified() == true || shown.any { it.isModified }

  override fun apply() {
    panel?.apply()
    shown.forEach { if (it.isModified) it.apply() }
  }

  override fun reset() {
    panel?.reset()
    shown.forEach { it.reset() }
  }
}
