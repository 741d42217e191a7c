/*
 * Builds the editor Appearance settings page. createPanel lays out checkbox rows in a fixed order
 * through the UI DSL, and each row is bound to a CheckboxDescriptor from the top-level factory
 * functions, which read and write the editor settings singletons. Configurables contributed
 * through an extension point are appended after the built-in rows. apply first records three
 * settings and lets the base class write the bound values. It then refreshes all editors, repaints
 * the UI or resets doc rendering only when a recorded value changed, restarts the frontend daemons
 * of every open project and finally notifies appearance listeners on the message bus.
 */
package com.jetbrains.rider.editors.inlineDoc.configurable

import com.intellij.application.options.editor.EditorAppearanceConfigurableEP
import com.intellij.application.options.editor.EditorOptionsListener
import com.intellij.application.options.editor.checkBox
import com.intellij.codeInsight.actions.ReaderModeSettingsListener
import com.intellij.codeInsight.documentation.render.DocRenderManager
import com.intellij.ide.IdeBundle
import com.intellij.ide.ui.LafManager
import com.intellij.ide.ui.UISettings
import com.intellij.openapi.application.ApplicationBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.EditorSettings.LineNumerationType
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable
import com.intellij.openapi.extensions.BaseExtensionPointName
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.observable.util.whenStateChangedFromUi
import com.intellij.openapi.options.BoundCompositeSearchableConfigurable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.options.ex.ConfigurableWrapper
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.asRange
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.dsl.listCellRenderer.textListCellRenderer
import javax.swing.DefaultComboBoxModel
import com.intellij.application.options.editor.CheckboxDescriptor
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzerSettings
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.PlatformUtils
import com.jetbrains.rdclient.daemon.DaemonKind
import com.jetbrains.rdclient.daemon.components.FrontendDaemonHost
import com.jetbrains.rider.settings.RdClientDotnetBundle

/**
 * Composite settings page that combines its own DSL-built rows with child configurables taken from
 * the editorAppearanceConfigurable extension point.
 */
class RiderEditorAppearanceConfigurable : BoundCompositeSearchableConfigurable<UnnamedConfigurable>(
  ApplicationBundle.message("tab.editor.settings.appearance"), "reference.settingsdialog.IDE.editor.appearance", "editor.preferences.appearance"
), Configurable.WithEpDependencies {
  /**
   * The same extension point feeds createConfigurables and is reported by getDependencies, so the
   * child list and the declared dependency stay in step.
   */
  private val EP_NAME: ExtensionPointName<EditorAppearanceConfigurableEP> = ExtensionPointName.create("com.intellij.editorAppearanceConfigurable")

  /**
   * The settings instance is fetched once here and handed to populatePanel, so the blink-period
   * field and the line-numeration combo bind to the same object.
   */
  override fun createPanel(): DialogPanel {
    val editorSettingsExternalizable = EditorSettingsExternalizable.getInstance()
    return panel { populatePanel(this@RiderEditorAppearanceConfigurable, editorSettingsExternalizable, this) }
  }

  /**
   * Wraps every extension registered on EP_NAME as a configurable, and the base class exposes
   * these as configurables for populatePanel to append.
   */
  override fun createConfigurables(): MutableList<UnnamedConfigurable> = ConfigurableWrapper.createConfigurables(EP_NAME)

  override fun getDependencies(): Collection<BaseExtensionPointName<*>> = listOf(EP_NAME)

  /**
   * The three values are read before super.apply writes the bound UI values, so that comparing
   * them afterwards shows which settings the user actually changed.
   */
  override fun apply() {
    val prevTooltipsSetting = UISettings.getInstance().showEditorToolTip
    val prevDocRenderingSetting = EditorSettingsExternalizable.getInstance().isDocCommentRenderingEnabled
    val prevInEditorsDocRenderingSetting = RiderEditorSettingsExternalizable.getInstance().calculateRenderedDocCommentsInNormalEditors
    super<BoundCompositeSearchableConfigurable>.apply()
    // Editors are refreshed on every apply, whether or not anything changed.
    reinitAllEditors()

    // Example: the tooltip setting was true, the user unchecks the preview-popup box, and
    // super.apply stores false; the values differ, so the UI is repainted and a settings-changed
    // event is fired.
    if (prevTooltipsSetting != UISettings.getInstance().showEditorToolTip) {
      LafManager.getInstance().repaintUI()
      UISettings.getInstance().fireUISettingsChanged()
    }
    // Doc renderers are reset when either the global rendering flag or the normal-editor
    // calculation flag changed. Toggling both still causes only one reset.
    if (prevDocRenderingSetting != EditorSettingsExternalizable.getInstance().isDocCommentRenderingEnabled ||
        prevInEditorsDocRenderingSetting != RiderEditorSettingsExternalizable.getInstance().calculateRenderedDocCommentsInNormalEditors) {
      DocRenderManager.resetAllEditorsToDefaultState()
    }

    restartDaemons()
    // syncPublisher delivers changesApplied to the topic's subscribers during this call, after the
    // daemons have been asked to restart.
    ApplicationManager.getApplication().messageBus.syncPublisher(EditorOptionsListener.APPEARANCE_CONFIGURABLE_TOPIC).changesApplied()
  }

  /**
   * Rows appear in the order they are added here. Each row lambda passes its Row receiver both as
   * the extension receiver and as the explicit row argument.
   */
  private fun populatePanel(
    configurable: RiderEditorAppearanceConfigurable,
    externalizable: EditorSettingsExternalizable,
    panel: Panel,
  ) {
    panel.row { addBlinkingRow(externalizable, this) }
    panel.row { addBlockCaretRow(this) }
    panel.row { addFullLineHeightCaretRow(this) }
    panel.row { addHighlightSelectionOccurrencesRow(this) }
    panel.row { addRightMarginRow(this) }
    panel.row { addLineNumerationRow(externalizable, this) }
    panel.row { addMethodSeparatorsRow(this) }
    // The DSL runs row builders at once, so cbWhitespace is assigned before it is read on the next
    // line. Moving the indent block above this row would throw
    // UninitializedPropertyAccessException.
    lateinit var cbWhitespace: Cell<JBCheckBox>
    panel.row { cbWhitespace = addWhitespaceCheckboxRow(this) }
    // The leading, inner, trailing and selection whitespace options are enabled only while the
    // main whitespace checkbox is selected.
    panel.indent { addIndentedRows(this) }.enabledIf(cbWhitespace.selected)
    panel.row { addIndentGuidesRow(this) }
    // The focus-mode option is offered only when the application runs in internal mode.
    if (ApplicationManager.getApplication().isInternal()) {
      panel.row { addFocusModeRow(this) }
    }
    panel.row { addIntentionBulbRow(this) }
    panel.row { addIntentionPreviewRow(this) }
    // The rendered-doc checkbox component must exist before the sync row below is built, because
    // that row listens to it.
    lateinit var cbReaderModeComponent: JBCheckBox
    panel.row { cbReaderModeComponent = addReaderModeCheckboxRow(this) }
    panel.row { addReaderModeSyncRow(cbReaderModeComponent, this) }
    panel.row { addEditorPreviewPopupRow(this) }
    panel.row { addEditorFontForInlaysRow(this) }
    // Contributed configurables come after all built-in rows, in the order the wrapped extensions
    // are returned.
    for (each in configurable.configurables) {
      configurable.appendDslConfigurable(panel, each)
    }
  }

  private fun Row.addBlinkingRow(externalizable: EditorSettingsExternalizable, row: Row) {
    val checkBoxCell = row.checkBox(createBlinkCaretCheckbox()).gap(RightGap.SMALL)
    // The period field accepts values within BLINKING_RANGE, steps by 100 and is editable only
    // while caret blinking is checked.
    row.intTextField(EditorSettingsExternalizable.BLINKING_RANGE.asRange(), 100)
      .bindIntText(externalizable::getBlinkPeriod, externalizable::setBlinkPeriod)
      .columns(5)
      .enabledIf(checkBoxCell.selected)
  }

  private fun Row.addBlockCaretRow(row: Row) {
    row.checkBox(createBlockCaretCheckbox())
  }

  private fun Row.addFullLineHeightCaretRow(row: Row) {
    row.checkBox(createFullLineHeightCaretCheckbox())
  }

  private fun Row.addHighlightSelectionOccurrencesRow(row: Row) {
    row.checkBox(createHighlightSelectionOccurrencesCheckbox())
  }

  private fun Row.addRightMarginRow(row: Row) {
    row.checkBox(createRightMarginCheckbox())
  }

  private fun Row.addLineNumerationRow(externalizable: EditorSettingsExternalizable, row: Row) {
    row.checkBox(createShowLineNumbersCheckbox())
    // The combo box lists every LineNumerationType constant and binds the chosen one to the
    // line-numeration setting.
    row.comboBox(
      DefaultComboBoxModel(LineNumerationType.values()),
      textListCellRenderer {
        // Because this when is used as the renderer's result, it must be exhaustive, so a new enum
        // constant stops compilation until a label is added here. A null item renders as an empty
        // label.
        when (it) {
          null -> ""
          LineNumerationType.ABSOLUTE -> ApplicationBundle.message("line.numeration.type.absolute")
          LineNumerationType.RELATIVE -> ApplicationBundle.message("line.numeration.type.relative")
          LineNumerationType.HYBRID -> ApplicationBundle.message("line.numeration.type.hybrid")
        }
      }).bindItem(externalizable::getLineNumeration, externalizable::setLineNumeration)
  }

  private fun Row.addMethodSeparatorsRow(row: Row) {
    row.checkBox(createShowMethodSeparatorsCheckbox())
  }

  private fun Row.addWhitespaceCheckboxRow(row: Row): Cell<JBCheckBox> {
    return row.checkBox(createShowWhitespacesCheckbox())
  }

  /**
   * All four rows go into the indented block that the whitespace checkbox enables.
   */
  private fun addIndentedRows(panel: Panel) {
    panel.row { addLeadingWhitespacesRow(this) }
    panel.row { addInnerWhitespacesRow(this) }
    panel.row { addTrailingWhitespacesRow(this) }
    panel.row { addSelectionWhitespacesRow(this) }
  }

  private fun Row.addLeadingWhitespacesRow(row: Row) {
    row.checkBox(createLeadingWhitespacesCheckbox())
  }

  private fun Row.addInnerWhitespacesRow(row: Row) {
    row.checkBox(createInnerWhitespacesCheckbox())
  }

  private fun Row.addTrailingWhitespacesRow(row: Row) {
    row.checkBox(createTrailingWhitespacesCheckbox())
  }

  private fun Row.addSelectionWhitespacesRow(row: Row) {
    row.checkBox(createSelectionWhitespacesCheckbox())
  }

  private fun Row.addIndentGuidesRow(row: Row) {
    row.checkBox(createIndentGuidesCheckbox())
  }

  private fun Row.addFocusModeRow(row: Row) {
    row.checkBox(createFocusModeCheckbox())
  }

  private fun Row.addIntentionBulbRow(row: Row) {
    row.checkBox(createIntentionBulbCheckbox())
  }

  private fun Row.addIntentionPreviewRow(row: Row) {
    row.checkBox(createIntentionPreviewCheckbox())
  }

  /**
   * The raw component is returned instead of the Cell, because addReaderModeSyncRow needs a
   * JBCheckBox to attach its listener.
   */
  private fun Row.addReaderModeCheckboxRow(row: Row): JBCheckBox {
    val renderedDocCommentCheckBox = row.checkBox(createRenderedDocCheckbox())
    // The right-hand comment holds a link whose action opens the editor reader-mode settings.
    renderedDocCommentCheckBox.commentRight(IdeBundle.message("checkbox.also.in.reader.mode")) { goToEditorReaderMode() }
    return renderedDocCommentCheckBox.component
  }

  private fun goToEditorReaderMode() {
    ReaderModeSettingsListener.goToEditorReaderMode()
  }

  /**
   * Keeps the calculate-in-normal-editors box in step with the rendered-doc box. The reverse
   * direction is not wired, so the second box can still be changed on its own.
   */
  private fun Row.addReaderModeSyncRow(renderedDoc: JBCheckBox, row: Row) {
    val calcDocsForEditorCheckBox: JBCheckBox = row.checkBox(createCalculateInlineDocsInEditorCheckbox()).component

    // Only changes the user makes in the UI are mirrored. Changes made through reset are not
    // copied across.
    renderedDoc.whenStateChangedFromUi { calcDocsForEditorCheckBox.isSelected = it }
  }

  private fun Row.addEditorPreviewPopupRow(row: Row) {
    row.checkBox(createEditorPreviewPopupCheckbox())
  }

  private fun Row.addEditorFontForInlaysRow(row: Row) {
    row.checkBox(createUseEditorFontForInlaysCheckbox())
  }
}

/**
 * Calls getInstance on every access and does not cache the result. The method references in the
 * factories below capture whatever instance it returns when a descriptor is created.
 */
private val editorSettings
    get() = EditorSettingsExternalizable.getInstance()

private val riderEditorSettings
    get() = RiderEditorSettingsExternalizable.getInstance()

internal fun createBlinkCaretCheckbox(): CheckboxDescriptor {
    return CheckboxDescriptor(
            ApplicationBundle.message("checkbox.caret.blinking.ms"),
            editorSettings::isBlinkCaret,
            editorSettings::setBlinkCaret)
}

internal fun createBlockCaretCheckbox(): CheckboxDescriptor {
    return CheckboxDescriptor(
            ApplicationBundle.message("checkbox.use.block.caret"),
            editorSettings::isBlockCursor,
            editorSettings::setBlockCursor)
}

internal fun createFullLineHeightCaretCheckbox(): CheckboxDescriptor {
    return CheckboxDescriptor(
            ApplicationBundle.message("checkbox.use.full.line.height.caret"),
            editorSettings::isFullLineHeightCursor,
            editorSettings::setFullLineHeightCursor)
}

internal fun createHighlightSelectionOccurrencesCheckbox(): CheckboxDescriptor {
    return CheckboxDescriptor(
            ApplicationBundle.message("checkbox.highlight.selection.occurrences"),
            editorSettings::isHighlightSelectionOccurrences,
            editorSettings::setHighlightSelectionOccurrences)
}

internal fun createRightMarginCheckbox(): CheckboxDescriptor {
    return CheckboxDescriptor(
            ApplicationBundle.message("checkbox.right.margin"),
            editorSettings::isRightMarginShown,
            editorSettings::setRightMarginShown)
}

internal fun createShowLineNumbersCheckbox(): CheckboxDescriptor {
    return CheckboxDescriptor(
            ApplicationBundle.message("checkbox.show.line.numbers"),
            editorSettings::isLineNumbersShown,
            editorSettings::setLineNumbersShown)
}

internal fun createShowMethodSeparatorsCheckbox(): CheckboxDescriptor {
    // In DataGrip a different message key supplies the label for the same setting.
    val text = if (PlatformUtils.isDataGrip()) {
        ApplicationBundle.message("checkbox.show.method.separators.DataGrip")
    } else {
        ApplicationBundle.message("checkbox.show.method.separators")
    }

    // This overload takes one mutable property reference, which serves as both getter and setter
    // of the SHOW_METHOD_SEPARATORS field.
    return CheckboxDescriptor(
            text,
            DaemonCodeAnalyzerSettings.getInstance()::SHOW_METHOD_SEPARATORS)
}

internal fun createShowWhitespacesCheckbox(): CheckboxDescriptor {
    return CheckboxDescriptor(
            ApplicationBundle.message("checkbox.show.whitespaces"),
            editorSettings::isWhitespacesShown,
            editorSettings::setWhitespacesShown)
}

internal fun createLeadingWhitespacesCheckbox(): CheckboxDescriptor {
    return CheckboxDescriptor(
            ApplicationBundle.message("checkbox.show.leading.whitespaces"),
            editorSettings::isLeadingWhitespacesShown,
            editorSettings::setLeadingWhitespacesShown)
}

internal fun createInnerWhitespacesCheckbox(): CheckboxDescriptor {
    return CheckboxDescriptor(
            ApplicationBundle.message("checkbox.show.inner.whitespaces"),
            editorSettings::isInnerWhitespacesShown,
            editorSettings::setInnerWhitespacesShown)
}

internal fun createTrailingWhitespacesCheckbox(): CheckboxDescriptor {
    return CheckboxDescriptor(
            ApplicationBundle.message("checkbox.show.trailing.whitespaces"),
            editorSettings::isTrailingWhitespacesShown,
            editorSettings::setTrailingWhitespacesShown)
}

internal fun createSelectionWhitespacesCheckbox(): CheckboxDescriptor {
    return CheckboxDescriptor(
            ApplicationBundle.message("checkbox.show.selection.whitespaces"),
            editorSettings::isSelectionWhitespacesShown,
            editorSettings::setSelectionWhitespacesShown)
}

internal fun createIndentGuidesCheckbox(): CheckboxDescriptor {
    return CheckboxDescriptor(
            ApplicationBundle.message("checkbox.show.indent.guides"),
            editorSettings::isIndentGuidesShown,
            editorSettings::setIndentGuidesShown)
}

internal fun createFocusModeCheckbox(): CheckboxDescriptor {
    return CheckboxDescriptor(
            ApplicationBundle.message("checkbox.highlight.only.current.declaration"),
            editorSettings::isFocusMode,
            editorSettings::setFocusMode)
}

internal fun createIntentionBulbCheckbox(): CheckboxDescriptor {
    return CheckboxDescriptor(
            ApplicationBundle.message("checkbox.show.intention.bulb"),
            editorSettings::isShowIntentionBulb,
            editorSettings::setShowIntentionBulb)
}

internal fun createIntentionPreviewCheckbox(): CheckboxDescriptor {
    return CheckboxDescriptor(
            ApplicationBundle.message("checkbox.show.intention.preview"),
            editorSettings::isShowIntentionPreview,
            editorSettings::setShowIntentionPreview)
}

/**
 * Bound directly to the UISettings showEditorToolTip property. apply compares this value to decide
 * whether to repaint the UI.
 */
internal fun createEditorPreviewPopupCheckbox(): CheckboxDescriptor {
    return CheckboxDescriptor(
            IdeBundle.message("checkbox.show.editor.preview.popup"),
            UISettings.getInstance()::showEditorToolTip)
}

internal fun createRenderedDocCheckbox(): CheckboxDescriptor {
  return CheckboxDescriptor(IdeBundle.message("checkbox.show.rendered.doc.comments"),
                            editorSettings::isDocCommentRenderingEnabled,
                            editorSettings::setDocCommentRenderingEnabled)
}

/**
 * Getter and setter are taken as references to the get and set of the
 * calculateRenderedDocCommentsInNormalEditors property reference. apply checks this value for a
 * doc rendering reset.
 */
internal fun createCalculateInlineDocsInEditorCheckbox(): CheckboxDescriptor {
    return CheckboxDescriptor(
            RdClientDotnetBundle.message("checkbox.calculate.rendered.doc.comments.in.normal.editors"),
            riderEditorSettings::calculateRenderedDocCommentsInNormalEditors::get,
            riderEditorSettings::calculateRenderedDocCommentsInNormalEditors::set)
}

internal fun createUseEditorFontForInlaysCheckbox(): CheckboxDescriptor {
    return CheckboxDescriptor(
            ApplicationBundle.message("use.editor.font.for.inlays"),
            editorSettings::isUseEditorFontInInlays,
            editorSettings::setUseEditorFontInInlays)
}

/**
 * Called from apply after the bound settings are written, so refreshed editors see the new values.
 */
fun reinitAllEditors() {
    EditorFactory.getInstance().refreshAllEditors()
}

/**
 * Restarts both daemon kinds in each open project, giving the reason "settings changed". With no
 * projects open it does nothing.
 */
fun restartDaemons() {
    for (project in ProjectManager.getInstance().openProjects) {
        FrontendDaemonHost.getInstance(project).restart(DaemonKind.Both, "settings changed")
    }
}
