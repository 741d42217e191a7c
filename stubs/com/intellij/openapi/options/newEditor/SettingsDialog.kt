// Stand-in for the host platform's settings dialog: shows one page (the one selected, else the list of pages;
// a typed `page <id or name>` selects another), resets a page from its settings when shown, and on OK applies
// the pages shown that were modified and tells the editor options' listeners (OPTIONS_PANEL_TOPIC). Its Settings (data key Settings.KEY) finds and selects pages.
package com.intellij.openapi.options.newEditor

import com.intellij.ide.ui.search.SearchUtil
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

open class SettingsDialog : DialogWrapper, DataContext {
  val groups: List<ConfigurableGroup>
  var configurable: Configurable?
    private set
  private val colleagues = ArrayList<OptionsEditorColleague>()
  private val shown = LinkedHashSet<Configurable>()
  private val pagePanel = JPanel(BorderLayout())
  private val treeView: SettingsTreeView
  private var isShown = false

  constructor(project: Project?, groups: List<ConfigurableGroup>, configurable: Configurable?, filter: String?) : super(project, true) {
    this.groups = groups
    this.configurable = configurable
    treeView = treeViewFactory(SettingsFilter(filter), groups)
    title = "Settings"
    init()
  }

  /**
   * parentComponent is dropped here, so the dialog gets no owner component; the platform's dialog
   * makes it the parent of its window.
   */
  constructor(project: Project?, parentComponent: Component?, groups: List<ConfigurableGroup>, configurable: Configurable?, filter: String?) :
    this(project, groups, configurable, filter)

  /**
   * key, showApplyButton and showResetButton are ignored in this stub; the platform's dialog
   * remembers its size under key and shows its Apply and Reset buttons by those flags.
   */
  constructor(project: Project?, key: String, configurable: Configurable, showApplyButton: Boolean, showResetButton: Boolean) : super(project, true) {
    this.groups = emptyList()
    this.configurable = configurable
    treeView = treeViewFactory(SettingsFilter(null), groups)
    title = configurable.displayName
    init()
  }

  constructor(parent: Component, key: String, configurable: Configurable, showApplyButton: Boolean, showResetButton: Boolean) :
    this(null as Project?, key, configurable, showApplyButton, showResetButton)

  protected open fun treeViewFactory(filter: SettingsFilter, groups: List<ConfigurableGroup>): SettingsTreeView = SettingsTreeView(filter, groups)

  fun tryAddOptionsListener(colleague: OptionsEditorColleague): Boolean = colleagues.add(colleague)

  private val settings = object : Settings() {
    override fun find(id: String): Configurable? = treeView.pages().firstOrNull {
      id.equals((it as? SearchableConfigurable)?.id, true) || id.equals(it.displayName, true)
    }

    override fun select(configurable: Configurable?): Promise<Any?> {
      if (configurable != null) showPage(configurable)
      return resolvedPromise()
    }
  }

  override fun getData(dataId: String): Any? = if (dataId == Settings.KEY.name) settings else null

  override fun createCenterPanel(): JComponent? {
    configurable?.let(::showPage) ?: run {
      val list = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
      for (c in treeView.pages()) list.add(JLabel(c.displayName))
      pagePanel.add(list)
    }
    return pagePanel
  }

  private fun showPage(page: Configurable) {
    val old = configurable.takeIf { it !== page }
    configurable = page
    pagePanel.removeAll()
    val component = page.createComponent()
    if (page !in shown) page.reset()
    shown += page
    pagePanel.add(JPanel(BorderLayout()).apply {
      add(JLabel(page.displayName), BorderLayout.NORTH)
      component?.let { add(it) }
    })
    if (isShown) for (colleague in colleagues.toList()) colleague.onSelected(page, old)
  }

  /** The page first shown is selected once the dialog shows (its colleagues are told then). */
  override fun show() {
    init()
    isShown = true
    configurable?.let { page -> colleagues.toList().forEach { it.onSelected(page, null) } }
    super.show()
  }

  override fun handleConsoleCommand(line: String): Boolean {
    if (!line.startsWith("page ")) return false
    val page = settings.find(line.removePrefix("page ").trim())
    if (page == null) com.intellij.idea.HostConsole.output.println("No page ${line.removePrefix("page ")}") else settings.select(page)
    return true
  }

  override fun doOKAction() {
    try {
      val applied = shown.filter { it.isModified }
      for (page in applied) page.apply()
      // the options applied are told to the editor options' listeners
      if (applied.isNotEmpty()) com.intellij.openapi.application.ApplicationManager.getApplication().messageBus
        .syncPublisher(com.intellij.application.options.editor.EditorOptionsListener.OPTIONS_PANEL_TOPIC).changesApplied()
    }
    catch (e: ConfigurationException) {
      // A refused value is only printed to the host console while the dialog stays open; the
      // platform's dialog shows the error inside the dialog.
      com.intellij.idea.HostConsole.output.println("${e.title}: ${e.message}")
      return
    }
    super.doOKAction()
  }

  override fun dispose() {
    shown.forEach { it.disposeUIResources() }
    super.dispose()
  }
}
