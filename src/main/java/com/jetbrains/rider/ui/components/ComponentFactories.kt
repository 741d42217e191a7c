/*
 * Builds the Swing and action-based widgets used across the UI through companion functions that
 * each return a newly configured component. List and combo factories share SimpleListRenderer to
 * turn items into text. The action button factories wrap an AnAction in an RdActionButton, and the
 * console factory ties disposal of a console to a Lifetime. The shorter overloads fill in null or
 * false and call a fuller one, so a change in behaviour belongs in the fullest overload.
 */
package com.jetbrains.rider.ui.components

import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.util.NlsActions
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.BrowserHyperlinkListener
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.components.JBList
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rider.ui.components.actions.RdToggleAction
import java.awt.event.MouseAdapter
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextPane
import javax.swing.SwingConstants
import javax.swing.text.html.HTMLEditorKit
import org.jetbrains.annotations.Nls

class ComponentFactories {
  companion object {
    private const val INSET = 5
    /**
     * Computed once, when the companion is first loaded, from the current UI scale: 5 becomes 10
     * at a 2x scale factor.
     */
    val SCALED_INSET = JBUI.scale(INSET)
    val SCALED_BUTTONS_GAP = JBUI.scale(2)

    fun <T> simpleList(valuePrinter: (T) -> @Nls String) = JBList<T>().apply {
      cellRenderer = SimpleListRenderer(valuePrinter)
    }

    @Suppress("UnstableApiUsage")
    fun <T> simpleCombo(
      list: List<T>,
      valuePrinter: (T) -> @Nls String
    ) = ComboBox(CollectionComboBoxModel(list.toMutableList(), list[0])).apply {
      renderer = SimpleListRenderer(valuePrinter)
    }

    fun simpleList() = simpleList<@Nls(capitalization = Nls.Capitalization.Sentence) String> { it }

    fun htmlMultiLineLabelPane(@Nls text: String = "") = multiLineLabelPane(text).apply {
      // The HTML content type is set before the editor kit is replaced and the text is set again,
      // because swapping the kit replaces the document and drops the text set by
      // multiLineLabelPane.
      contentType = "text/html"
      addHyperlinkListener(BrowserHyperlinkListener.INSTANCE)
      // render HTML with the component's own font
      putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
      val htmlEditorKit = HTMLEditorKit()
      htmlEditorKit.styleSheet.apply {
        // font here is the label font already set by multiLineLabelPane, so HTML body text uses
        // the same family as plain labels.
        addRule("body { font-family: ${font.family}; }")
        addRule("p { margin: 4 0 4 0; }")
      }
      editorKit = htmlEditorKit
      // The text must be set after editorKit, or it would be lost with the old document.
      setText(text)
    }

    fun multiLineLabelPane(@Nls text: String = "") = JTextPane().apply {
      isEditable = false
      // A null background makes Swing paint the parent's background, so the pane looks like a
      // label.
      background = null
      border = JBUI.Borders.empty()
      font = JBUI.Fonts.label()
      setText(text)
      // A null minimum size makes the pane compute its minimum from its content again.
      minimumSize = null
    }

    fun titleLabel(@Nls(capitalization = Nls.Capitalization.Title) text: String? = null) = JLabel(text).apply {
      font = JBUI.Fonts.label().asBold()
      border = JBUI.Borders.empty(10, 0, 6, 0)
    }

    fun titleMenuLabel(labels: Array<String>? = null) = NestTitle().apply {
      // With null labels the NestTitle keeps its default single empty label.
      labels?.let {
        this.labels = labels
      }
      border = JBUI.Borders.empty(10, 0, 6, 0)
    }

    fun hyperlinkLabel(@NlsContexts.LinkLabel text: String, target: String) = HyperlinkLabel(text).apply {
      setHyperlinkTarget(target)
    }

    fun hyperlinkLabel(@NlsContexts.LinkLabel text: String, onClick: () -> Unit) = HyperlinkLabel(text).apply {
      addHyperlinkListener { onClick() }
    }

    fun button(@NlsContexts.Button text: String, onClick: () -> Unit) = JButton(text).apply {
      addActionListener { onClick() }
    }

    fun checkBoxButton(
      icon1: Icon,
      icon2: Icon,
      onClick: (Boolean) -> Unit
    ): JComponent = JCheckBox().apply {
      // icon1 is shown when the box is unchecked and icon2 when it is checked; onClick receives
      // the state after the toggle.
      icon = icon1
      selectedIcon = icon2
      addActionListener { onClick(isSelected) }
    }

    fun iconButton(
      icon: Icon,
      onClick: () -> Unit
    ): JComponent = JLabel(null, icon, SwingConstants.RIGHT).apply {
      // A greyed copy of the icon is shown while the label is disabled, since a JLabel has no
      // pressed or disabled look of its own.
      disabledIcon = IconLoader.getDisabledIcon(icon)
      addMouseListener(prepareMouseAdapter(onClick))
    }

    fun prepareMouseAdapter(onClick: () -> Unit): MouseAdapter = ComponentFactoriesCompanionPrepareMouseAdapterClosure(onClick)

    @JvmOverloads
    fun actionButton(
      @NlsActions.ActionText text: String,
      icon: Icon? = null,
      onClick: () -> Unit
    ): RdActionButton {
      return getAnAction(text, icon, onClick)
        .run {
          // Every action button here uses the place string "unknown" and the toolbar's default
          // minimum button size.
          RdActionButton(this, this.templatePresentation, "unknown", ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE)
        }
    }

    fun toggleActionButton(
      @NlsActions.ActionText text: String,
      @NlsActions.ActionText textToggled: String,
      selected: IProperty<Boolean>,
      lifetime: Lifetime,
      icon: Icon? = null
    ): RdActionButton {
      // Unlike toggleActionIconButton, this passes an extra true to RdToggleAction.
      return RdToggleAction(selected, lifetime, text, textToggled, icon, true)
        .run {
          RdActionButton(this, this.templatePresentation, "unknown", ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE)
        }
    }

    fun actionIconButton(action: AnAction): RdActionButton {
      return RdActionButton(action, action.templatePresentation, "unknown", ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE)
    }

    fun actionIconButton(icon: Icon, onClick: () -> Unit): RdActionButton {
      return actionIconButton(icon, null, onClick)
    }

    fun actionIconButton(
      icon: Icon,
      @NlsActions.ActionText toolTip: String? = null,
      onClick: () -> Unit
    ): RdActionButton {
      return getAnAction(toolTip, icon, onClick)
        .run {
          RdActionButton(this, this.templatePresentation, "unknown", ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE)
        }
    }

    fun toggleActionIconButton(
      icon: Icon,
      selected: IProperty<Boolean>,
      lifetime: Lifetime,
      @NlsActions.ActionText toolTip: String? = null,
      @NlsActions.ActionText toolTipToggled: String? = null
    ): RdActionButton {
      return RdToggleAction(selected, lifetime, toolTip, toolTipToggled, icon)
        .run {
          RdActionButton(this, this.templatePresentation, "unknown", ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE)
        }
    }

    fun getAnAction(
      @NlsActions.ActionText text: String?,
      icon: Icon?,
      onClick: () -> Unit
    ): AnAction {
      // Toolbar text defaults to false in this overload.
      return getAnAction(text, icon, false, onClick)
    }

    fun getAnAction(
      @NlsActions.ActionText text: String?,
      icon: Icon?,
      textInToolbar: Boolean,
      onClick: () -> Unit
    ): AnAction {
      return ComponentFactoriesCompanionGetAnActionClosure(icon, text, onClick, textInToolbar)
    }

    fun fillActionPane(pane: JPanel, mainAction: JComponent, actions: Array<JComponent>) {
      // Component order decides position in the pane: on macOS the extra actions come first and
      // the main action last, while elsewhere the main action comes first.
      if (SystemInfo.isMac) {
        addActionComponents(pane, actions)
        pane.add(mainAction)
      } else {
        pane.add(mainAction)
        addActionComponents(pane, actions)
      }
    }

    private fun addActionComponents(
      pane: JPanel,
      components: Array<JComponent>
    ) {
      components.forEach(pane::add)
    }

    fun getConsoleView(project: Project, lifetime: Lifetime): ConsoleViewImpl {
      // The stack trace filter extensions registered for the project are passed to the console
      // builder as its filters.
      val extensions = AnalyzeStacktraceUtil.EP_NAME.getExtensions(project)
      val consoleView = TextConsoleBuilderFactory.getInstance().createBuilder(project)
        .filters(extensions)
        .console as ConsoleViewImpl
      bindConsoleLifetime(consoleView, lifetime)
      return consoleView
    }

    private fun bindConsoleLifetime(
      consoleView: ConsoleViewImpl,
      lifetime: Lifetime
    ) {
      // The first block runs now and the second runs when the lifetime ends, so the console is
      // disposed together with its owner.
      lifetime.bracket(
        {
          consoleView.allowHeavyFilters()
          // Reading component makes the console create its Swing component while the lifetime is
          // still alive.
          consoleView.component
        },
        { consoleView.dispose() }
      )
    }
  }
}
