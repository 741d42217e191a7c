package com.jetbrains.rider.settings

import com.intellij.application.options.CodeStyle
import com.intellij.codeInsight.CodeInsightSettings
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.PredefinedValue
import com.jetbrains.rider.completion.RiderCodeCompletionExtraSettings

/** The parameter-info autopopup delay in milliseconds. */
class SettingsSynchronizerInitSuspendingInlinedEntryClosure2 : (Project) -> PredefinedValue {
  override fun invoke(project: Project) = CodeInsightSettings.getInstance().PARAMETER_INFO_DELAY.asPredefinedType()
}

/** Where matching braces are highlighted: outside them while brace highlighting is on, else nowhere. */
class SettingsSynchronizerInitSuspendingInlinedEntryClosure3 : (Project) -> PredefinedValue {
  override fun invoke(project: Project) = (if (CodeInsightSettings.getInstance().HIGHLIGHT_BRACES) "OUTSIDE" else "NONE").asPredefinedType()
}

/** Whether indents are detected from the file's content. */
class SettingsSynchronizerInitSuspendingInlinedEntryClosure4 : (Project) -> PredefinedValue {
  override fun invoke(project: Project) = CodeStyle.getSettings(project).AUTODETECT_INDENTS.asPredefinedType()
}

/** Whether formatter on/off tags in comments are honoured. */
class SettingsSynchronizerInitSuspendingInlinedEntryClosure6 : (Project) -> PredefinedValue {
  override fun invoke(project: Project) = CodeStyle.getSettings(project).FORMATTER_TAGS_ENABLED.asPredefinedType()
}

/** Whether the formatter tags are regular expressions. */
class SettingsSynchronizerInitSuspendingInlinedEntryClosure7 : (Project) -> PredefinedValue {
  override fun invoke(project: Project) = CodeStyle.getSettings(project).FORMATTER_TAGS_ACCEPT_REGEXP.asPredefinedType()
}

/** The tag that turns the formatter on. */
class SettingsSynchronizerInitSuspendingInlinedEntryClosure8 : (Project) -> PredefinedValue {
  override fun invoke(project: Project) = CodeStyle.getSettings(project).FORMATTER_ON_TAG.asPredefinedType()
}

/** The tag that turns the formatter off. */
class SettingsSynchronizerInitSuspendingInlinedEntryClosure9 : (Project) -> PredefinedValue {
  override fun invoke(project: Project) = CodeStyle.getSettings(project).FORMATTER_OFF_TAG.asPredefinedType()
}

/** Whether the completion list shows signatures. */
class SettingsSynchronizerInitSuspendingInlinedEntryClosure17 : (Project) -> PredefinedValue {
  override fun invoke(project: Project) = RiderCodeCompletionExtraSettings.instance.showSignatures.asPredefinedType()
}
