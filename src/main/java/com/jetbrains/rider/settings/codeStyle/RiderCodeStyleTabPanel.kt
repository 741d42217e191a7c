/*
 * Shows one code style settings tab whose content arrives after construction: a loading spinner
 * sits in the panel until one of the setContent overloads replaces it with a built view. Code
 * style pages get a tree of options over a preview, plus two notification strips driven by model
 * properties. Naming pages get a rule tree beside a policy editor, optionally wrapped by a
 * language-specific provider. Each built page runs under a nested lifetime that is ended when the
 * next page is built, so the old page's subscriptions stop. The last search string is kept so
 * highlighting is reapplied whenever a new view is shown.
 */
package com.jetbrains.rider.settings.codeStyle

import com.intellij.application.options.CodeStyleAbstractPanel
import com.intellij.lang.Language
import com.intellij.openapi.editor.HighlighterColors
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.ex.util.EmptyEditorHighlighter
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.ui.GuiUtils
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rider.model.CodeStyleEditorConfigNotification
import com.jetbrains.rider.model.CodeStylePageContent
import com.jetbrains.rider.model.NamingPageContentBase
import com.jetbrains.rider.settings.RiderSettingsBundle
import com.jetbrains.rider.settings.SettingsViewModelHost
import com.jetbrains.rider.settings.naming.NamingChangeTracker
import com.jetbrains.rider.settings.naming.NamingPageProvider
import com.jetbrains.rider.settings.naming.NamingPolicyEditor
import com.jetbrains.rider.settings.naming.ViewRefresher
import com.jetbrains.rider.settings.naming.buildNamingRuleItemsTree
import com.jetbrains.rider.settings.tree.CodeStyleTreeFactory
import com.jetbrains.rider.settings.tree.CodeStyleTreeTable
import com.jetbrains.rider.settings.tree.renderers.Common
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.GridLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.event.HyperlinkListener
import net.miginfocom.swing.MigLayout

class RiderCodeStyleTabPanel(private val language: Language?, private val fileType: FileType, @NlsContexts.TabTitle val title: String, val lifetime: Lifetime, settings: CodeStyleSettings):
  CodeStyleAbstractPanel(settings) {

  // keeps a fixed minimum size so the options are not compressed vertically
  private class MyPanel : JPanel() {
    /**
     * Reports the fixed scaled 800x400 size as its minimum, so layouts cannot shrink the tab below
     * it.
     */
    override fun getMinimumSize(): Dimension {
      return panelPreferredSize
    }
  }

  /**
   * Filled in from outside; processListOptions hands out a copy of it.
   */
  var searchableKeywords: List<String> = emptyList()

  /**
   * Null until highlightOptions is first called; showView reapplies it to every later view.
   */
  private var searchString: String? = null
  /**
   * Set by both page builders; setContent with a plain component leaves it at the tree built last.
   */
  private var myTreeTable: CodeStyleTreeTable? = null
  private val myPanel: JPanel = MyPanel()
  private var _viewLifetime : LifetimeDefinition? = null

  /**
   * Every read has a side effect: it ends the previous view's lifetime and returns a new child of
   * the tab lifetime. Callers must read it once and keep the result, since a second read would end
   * the first.
   */
  private val viewLifetime: LifetimeDefinition
  get() {
    _viewLifetime?.terminate()
    val lifetimeDefinition = lifetime.createNested()
    _viewLifetime = lifetimeDefinition
    return lifetimeDefinition
  }

  init {
    myPanel.layout = GridLayout(0, 1)
    myPanel.border = JBUI.Borders.empty()

    // The tab itself is passed as the disposable parent; the spinner stays until the first
    // showView removes it.
    val loadingPanel = JBLoadingPanel(BorderLayout(), this)
    loadingPanel.startLoading()
    myPanel.add(loadingPanel, BorderLayout.CENTER)
  }

  fun setContent(codeStylePageContent: CodeStylePageContent) {
    val view = buildCodeStylePage(codeStylePageContent)
    showView(view)
  }

  fun setContent(content: NamingPageContentBase) {
    val view = buildNamingPage(content)
    showView(view)
  }

  /**
   * No lifetime is created here, so the previous built view's lifetime stays active.
   */
  fun setContent(content: JComponent) {
    val view = content
    showView(view)
  }

  override fun getTabTitle(): String {
    return title
  }

  override fun getRightMargin(): Int {
    return 0
  }

  override fun createHighlighter(scheme: EditorColorsScheme): EditorHighlighter {
    // Ignores the given scheme and paints every token with the editor's plain text attributes,
    // i.e. no syntax colouring.
    return EmptyEditorHighlighter(editor.colorsScheme.getAttributes(HighlighterColors.TEXT))
  }

  override fun getFileType(): FileType {
    return fileType
  }

  override fun getPreviewText(): String {
    return "preview text"
  }

  override fun apply(settings: CodeStyleSettings) {
  }

  override fun resetImpl(settings: CodeStyleSettings) {
  }

  override fun isModified(settings: CodeStyleSettings?): Boolean {
    return false
  }

  override fun getPanel(): JComponent {
    return myPanel
  }

  private fun buildCodeStylePage(content: CodeStylePageContent): JComponent {
    // Read once so the tree, the preview and both advise calls share one lifetime.
    val viewLifetime = viewLifetime

    val treeFactory = CodeStyleTreeFactory(this)
    val treeTable = treeFactory.createTree(content, viewLifetime)
    myTreeTable = treeTable

    // Removing the header hides the column titles of the tree table.
    treeTable.tableHeader = null

    val treeTableScrollPane = JBScrollPane(treeTable)
    // A small scaled minimum lets the splitter shrink the tree pane to 100 scaled pixels high.
    treeTableScrollPane.minimumSize = Dimension(JBUIScale.scale(10), JBUIScale.scale(100))
    treeTableScrollPane.border = IdeBorderFactory.createBorder()

    val preview = PreviewFactory.build(viewLifetime, language, content.preview)

    val splitPane = JSplitPane(JSplitPane.VERTICAL_SPLIT).also {
      it.border = JBUI.Borders.empty()
      it.topComponent = treeTableScrollPane
      it.bottomComponent = preview
      // The tree gets two thirds of any extra height: with 300 extra pixels, 198 go to the tree
      // and 102 to the preview.
      it.resizeWeight = 0.66
    }

    val panel = JPanel().also {
      it.layout = GridLayout(0, 1)
      it.border = JBUI.Borders.empty()
      it.add(splitPane)
    }
    // The split pane must already be inside its parent, which is why this runs after it is added.
    GuiUtils.replaceJSplitPaneWithIDEASplitter(splitPane)

    // editor config notifications
    val configNotificationBackgroundColor = Common.Resources.highlightedBackgroundColor
    val editorConfigNotificationLabel = HyperlinkLabel("", configNotificationBackgroundColor).also { it.isOpaque = true }
    val editorConfigNotificationEditionAdditionalLabel = HyperlinkLabel("", configNotificationBackgroundColor).also { it.isOpaque = true }
    val codeStyleEditorConfigNotificationPanel = JPanel().also { panel ->
      panel.border = JBUI.Borders.empty()
      // The push gap keeps the message on the left and the edit link on the right.
      panel.layout = MigLayout("insets 3 5 3 5", "[]push[]")
      panel.background = configNotificationBackgroundColor
      panel.isOpaque = true
      panel.add(editorConfigNotificationLabel)
      panel.add(editorConfigNotificationEditionAdditionalLabel)
    }

    // The handler runs for each notification value until viewLifetime ends, so a rebuilt page
    // stops updating these labels.
    content.editorConfigNotification.advise(viewLifetime) {
      updateEditorConfigNotice(editorConfigNotificationLabel, configNotificationBackgroundColor,
                               codeStyleEditorConfigNotificationPanel, editorConfigNotificationEditionAdditionalLabel,
                               it)
    }

    // autodetect and configure formatting compose panel
    val notificationForegroundColor = JBColor.namedColor("Notification.ToolWindow.informativeForeground", UIUtil.getToolTipForeground())
    // Theme-named colours with fallbacks; the JBColor pair gives separate light and dark theme
    // values.
    val notificationBackgroundColor = JBColor.namedColor("Notification.ToolWindow.informativeBackground", JBColor(0xBAEEBA, 0x33412E))
    val autodetectAndConfigureLabel = JBLabel("").also {
      it.background = notificationBackgroundColor
      it.isOpaque = true
      it.foreground = notificationForegroundColor
    }

    val closeLink = HyperlinkLabel("", notificationBackgroundColor).also { it.isOpaque = true }
    val helpLink = HyperlinkLabel("", notificationBackgroundColor).also { it.isOpaque = true }

    val configureFormattingPanel = JPanel().also { panel ->
      panel.border = JBUI.Borders.empty()
      // Message on the left, help and close links on the right; the zero bottom inset lets it sit
      // flush on the strip below.
      panel.layout = MigLayout("insets 3 5 0 5", "[]push[][]", "[]")
      panel.background = notificationBackgroundColor
      panel.isOpaque = true
      panel.add(autodetectAndConfigureLabel, "grow")
      panel.add(helpLink, "aligny top")
      panel.add(closeLink, "wrap, aligny top")
    }

    // Toggles the tip strip for each value of the property until viewLifetime ends.
    content.shouldShowAutoDetectAndConfigureFormattingTip.advise(viewLifetime) {
      updateAutoDetectTip(autodetectAndConfigureLabel, content, closeLink, helpLink, configureFormattingPanel, it)
    }

    // final assembly
    return JPanel().also { centered ->
      centered.layout = MigLayout("insets 0, fill")
      centered.border = JBUI.Borders.empty()
      // order matters: both notification panels are docked north
      centered.add(configureFormattingPanel, "north, hidemode 3")
      // Docked north after the tip strip, so it sits just below it; hidemode 3 drops a hidden
      // strip from layout so no empty gap stays.
      centered.add(codeStyleEditorConfigNotificationPanel, "north, hidemode 3")
      centered.add(panel, "center, grow")
    }
  }

  private fun buildNamingPage(content: NamingPageContentBase): JComponent {
    val viewLifetime = viewLifetime

    val panel = JPanel()
    // The refresher needs the panel before the panel has its children, so the panel is created
    // first and filled later.
    val viewRefresher: ViewRefresher = ViewRefresher(panel)
    val namingChangeTracker: NamingChangeTracker = NamingChangeTracker(viewRefresher)
    val namingPolicyEditor = NamingPolicyEditor(namingChangeTracker)

    val treeTable = buildNamingRuleItemsTree(viewLifetime, content, namingChangeTracker)
    myTreeTable = treeTable
    val treeTableScrollPane = JBScrollPane(treeTable).also {
      it.border = IdeBorderFactory.createBorder()
    }

    // In a horizontal split, the top and bottom setters place the tree on the left and the editor
    // on the right.
    val splitPane = JSplitPane(JSplitPane.HORIZONTAL_SPLIT).also {
      it.border = JBUI.Borders.empty()
      it.topComponent = treeTableScrollPane
      it.bottomComponent = namingPolicyEditor
    }

    panel.layout = GridLayout(0, 1)
    panel.border = JBUI.Borders.empty()
    panel.add(splitPane)
    GuiUtils.replaceJSplitPaneWithIDEASplitter(splitPane)

    // The first provider whose language equals this tab's language builds the final page around
    // the panel; without a match the bare panel is returned.
    for (pageProvider in NamingPageProvider.EP_NAME.extensions) {
      if (pageProvider.language == language) {
        return pageProvider.createPage(viewLifetime, viewRefresher, panel, content)
      }
    }
    return panel
  }

  /**
   * Swing needs validate and repaint after children change on a displayed panel, or the old view
   * may stay painted.
   */
  private fun showView(view: JComponent) {
    myPanel.removeAll()
    myPanel.add(view, BorderLayout.NORTH)
    myPanel.validate()
    myPanel.repaint()
    searchString?.let {
      this.highlightOptions(it)
    }
  }

  /**
   * The string is stored even when no tree exists yet, so the next view still gets it.
   */
  override fun highlightOptions(searchString: String) {
    this.searchString = searchString

    myTreeTable?.let {
      it.searchHelper?.find(searchString)
    }
  }

  /**
   * A fresh set is returned each time, so callers changing it do not alter searchableKeywords.
   */
  override fun processListOptions(): MutableSet<String> {
    return HashSet(searchableKeywords)
  }

  companion object {
    /**
     * The text is appended as escaped plain text, and the anchor tag makes HyperlinkLabel draw it
     * as a clickable link.
     */
    private fun wrapInLink(s: String): String {
      return HtmlBuilder().append(s).wrapWith("a").toString()
    }

    /**
     * A null notification hides the whole strip; a non-null one shows its HTML message and rewires
     * the links.
     */
    private fun updateEditorConfigNotice(notificationLabel: HyperlinkLabel, notificationBackgroundColor: Color, panel: JPanel, additionalNotificationLabel: HyperlinkLabel, notification: CodeStyleEditorConfigNotification?) {
      if (notification != null) {
        notificationLabel.setHtmlText(notification.message)
        notificationLabel.background = notificationBackgroundColor
        panel.isVisible = true

        // Listeners from earlier notifications are removed first, so only the current
        // notification's navigateToHelp fires.
        clearHyperlinkListeners(notificationLabel)
        notificationLabel.addHyperlinkListener {
          notification.navigateToHelp.fire()
        }
        if (notification.shouldShowEditorConfigEditLink) {
          additionalNotificationLabel.setHtmlText(wrapInLink(RiderSettingsBundle.message("link.label.edit")))
          additionalNotificationLabel.background = notificationBackgroundColor
          clearHyperlinkListeners(additionalNotificationLabel)
          additionalNotificationLabel.addHyperlinkListener {
            notification.editEditorConfig.fire()
            // close the settings dialog
            SettingsViewModelHost.currentInstance?.cancel()
            Unit
          }
        } else {
          // Empty text leaves no anchor in the label, so nothing can be clicked.
          additionalNotificationLabel.setHtmlText("")
        }
      } else {
        notificationLabel.setHtmlText("")
        panel.isVisible = false
      }
    }

    private fun updateAutoDetectTip(label: JBLabel, content: CodeStylePageContent, closeLink: HyperlinkLabel, helpLink: HyperlinkLabel, panel: JPanel, it: Boolean) {
      if (it) {
        // The tip is inserted as raw HTML without escaping, wrapped in html and body tags so the
        // label renders it as markup.
        label.text = HtmlBuilder()
          .appendRaw(content.autoDetectAndConfigureFormattingTip)
          .wrapWith(HtmlChunk.body().style("white-space:normal"))
          .wrapWith(HtmlChunk.html())
          .toString()

        closeLink.setHtmlText(wrapInLink(RiderSettingsBundle.message("link.label.close")))
        // Every true value of the tip property adds one more listener to the close link.
        closeLink.addHyperlinkListener {
          // Setting the property to false flows back through the advise handler, which hides the
          // strip.
          dismissAutoDetectTip(content)
        }

        helpLink.setHtmlText(wrapInLink(RiderSettingsBundle.message("RiderCodeStyleTabPanel.link.label.learn.more")))
        // Unlike the close link, old listeners are removed here, so one click fires the help
        // signal once.
        clearHyperlinkListeners(helpLink)
        helpLink.addHyperlinkListener {
          onShowFormattingHelp(content)
        }
        panel.isVisible = true
      } else {
        panel.isVisible = false
      }
    }

    private fun dismissAutoDetectTip(content: CodeStylePageContent) {
      content.shouldShowAutoDetectAndConfigureFormattingTip.set(false)
    }

    private fun onShowFormattingHelp(content: CodeStylePageContent) {
      content.configureFormattingHelp.fire()
    }

    /**
     * Takes every HyperlinkListener the label reports and unregisters each one.
     */
    private fun clearHyperlinkListeners(label: HyperlinkLabel) {
      label.getListeners(HyperlinkListener::class.java).forEach { label.removeHyperlinkListener(it) }
    }

    /**
     * JBDimension scales these numbers by the current UI scale factor.
     */
    private val panelPreferredSize = JBDimension(800, 400)
  }
}
