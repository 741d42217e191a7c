/*
 * Builds and shows an editor notification panel with a fixed key, offering OK, custom, settings
 * and hide actions, and saves application state after the primary action.
 */
package com.jetbrains.rider.completion

import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.util.application
import com.jetbrains.rider.ui.RiderEditorNotifier
import org.jetbrains.annotations.Nls

fun showNotification(project: Project,
                     textEditor: TextEditor,
                     @Nls notificationMessage: String,
                     @NlsContexts.NotificationContent customActionDisplayText: String,
                     onAnythingClicked: () -> Unit,
                     onCustomActionClicked: () -> Unit,
                     settingDialogFilter: String? = null) {
  val notifier = RiderEditorNotifier(project)
  notifier.panelText = notificationMessage
  notifier.keyName = "CompleteWithWhitespaceFocusedLookup"
  notifier.defineOkAction()
  notifier.addCustomAction(customActionDisplayText, true, { onCustomActionClicked() })
  // Without an explicit filter, the settings page is filtered by the whitespace-completion
  // checkbox text.
  val filter = settingDialogFilter ?: RiderCodeCompletionExtraOptionsBase.allowToCompleteWithWhitespaceCheckboxText
  notifier.defineSettingsAction(pageId = "editor.codeCompletion.riderOptions", filter = filter, hideAfterExecution = true)
  notifier.defineHideAction()
  // onAnythingClicked runs before the primary action, and saveAll runs after it.
  notifier.onBeforePrimaryAction(onAnythingClicked)
  notifier.onAfterPrimaryAction {
    application.saveAll()
  }
  notifier.showNotification(textEditor)
}
