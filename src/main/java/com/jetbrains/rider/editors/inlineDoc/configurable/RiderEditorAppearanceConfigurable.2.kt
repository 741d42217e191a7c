package com.jetbrains.rider.editors.inlineDoc.configurable

import com.intellij.application.options.editor.CheckboxDescriptor
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzerSettings
import com.intellij.ide.IdeBundle
import com.intellij.ide.ui.UISettings
import com.intellij.openapi.application.ApplicationBundle
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.PlatformUtils
import com.jetbrains.rdclient.daemon.DaemonKind
import com.jetbrains.rdclient.daemon.components.FrontendDaemonHost
import com.jetbrains.rider.settings.RdClientDotnetBundle

/**
 * Resolved on every access, so each bound reference such as editorSettings::isBlinkCaret captures
 * the instance current when its descriptor is built, not one cached when the file loads.
 */
private val editorSettings
    get() = EditorSettingsExternalizable.getInstance()

/**
 * Same per-access lookup as editorSettings, for the Rider-specific settings service.
 */
private val riderEditorSettings
    get() = RiderEditorSettingsExternalizable.getInstance()

/**
 * Each factory builds a fresh descriptor that pairs a label with the matching getter and setter.
 */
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
    // DataGrip gets its own wording for this setting; every other product uses the generic label.
    val text = if (PlatformUtils.isDataGrip()) {
        ApplicationBundle.message("checkbox.show.method.separators.DataGrip")
    } else {
        ApplicationBundle.message("checkbox.show.method.separators")
    }

    // Two-argument form: one mutable property reference acts as both getter and setter, reading
    // and writing the field directly.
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
 * Bound to a UISettings property rather than editor settings, using the same single-property form.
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
 * The property's own get and set functions serve as getter and setter, since this setting is a
 * plain Kotlin property with no separate accessor methods.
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
 * Rebuilds every open editor so appearance changes show without reopening files.
 */
fun reinitAllEditors() {
    EditorFactory.getInstance().refreshAllEditors()
}

/**
 * Restarts both daemon kinds in every project open at call time; with no open projects it does
 * nothing.
 */
fun restartDaemons() {
    for (project in ProjectManager.getInstance().openProjects) {
        FrontendDaemonHost.getInstance(project).restart(DaemonKind.Both, "settings changed")
    }
}
