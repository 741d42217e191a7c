/*
 * Asks the user in a modal yes/no dialog, with texts from the reporter's message bundle, whether
 * the last day's logs go with the bug report; the calling coroutine gets the answer as a Boolean.
 */
package com.jetbrains.rider.ea

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.CoroutineScope

/** Asks whether the logs of the last day may be uploaded with the report. */
internal class ReportBugActionGetLogsConfirmationClosure2(private val project: Project) : suspend (CoroutineScope) -> Boolean {
  /**
   * Only the Yes button gives true; No, or closing the dialog, gives false. The scope is not used.
   */
  override suspend fun invoke(scope: CoroutineScope): Boolean =
    Messages.showYesNoDialog(DotNetReporterBundle.message("report.a.bug.upload.logs.question"),
                             DotNetReporterBundle.message("report.a.bug.upload.logs.title"),
                             DotNetReporterBundle.message("report.a.bug.upload.logs.yes"),
                             DotNetReporterBundle.message("report.a.bug.upload.logs.no"),
                             Messages.getQuestionIcon()) == Messages.YES
}
