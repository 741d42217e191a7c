/*
 * Shows an error dialog on the EDT after a critical backend failure, then acts on the button the
 * user picks. The message text comes from crash analyzers registered as extensions. Only when none
 * of them reports a reason does it fall back to generic advice, plus reasons read from the
 * process's stderr file. The same stderr file is what the "show log" button reveals.
 */
package com.jetbrains.rider.protocol

import com.intellij.ide.actions.RevealFileAction
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ex.ApplicationEx
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.ex.MessagesEx
import com.intellij.util.ui.UIUtil
import com.jetbrains.rider.settings.RdClientDotnetBundle
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun showCriticalFailureDialog(appEx: ApplicationEx, errFile: Path, owner: ReSharperProcessBase) = withContext(Dispatchers.EDT) {

  val message = StringBuilder()

  // Analyzer reasons take precedence. If any analyzer returns a non-null reason, only those
  // reasons are shown, one per line. In that case the restart advice and the stderr-derived
  // reasons are skipped.
  BackendCrashDiagnostics.EP_NAME.extensions.asSequence().mapNotNull(BackendCrashAnalyzer::tryGetFailReason).toList().let { reasons ->
    if (reasons.isNotEmpty()) {
      reasons.forEach {
        message.append(it).append('\n')
      }
    } else {
      message.append(RdClientDotnetBundle.message("dialog.message.you.can.continue.to.work.but.full.functionality.will.be.available.after.restart")).append('\n')
      val productName = ApplicationNamesInfo.getInstance().productName
      message.append(RdClientDotnetBundle.message("dialog.message.please.contact.ide.support.attach.zipped.log.folder", productName)).append('\n')

      // The "possible reasons" section is added only when readCrashReasons returns at least one
      // entry, and each entry gets a bullet prefix.
      ReSharperProcessBase.readCrashReasons(errFile).takeIf { it.isNotEmpty() }?.let {
        message.append('\n')
        message.append(RdClientDotnetBundle.message("dialog.message.possible.reasons")).append('\n')
        it.forEach { reason -> message.append("• $reason").append('\n') }
      }
    }
  }

  val dialogMessage = message.toString()
  // This string is passed to showDialog in the title position.
  val okButtonText = RdClientDotnetBundle.message("dialog.title.critical.failure.has.occurred")
  val options = arrayOf(
    Messages.getOkButton(),
    RdClientDotnetBundle.message("button.restart"),
    RdClientDotnetBundle.message("button.contact.support"),
    RdClientDotnetBundle.message("button.show.log.in", RevealFileAction.getFileManagerName())
  )
  // The result is an index into options. Index 0 (OK), closing the dialog or any other value does
  // nothing. Index 1 exits the application with the restart flag set, index 2 contacts support,
  // and index 3 reveals errFile.
  when (MessagesEx.showDialog(dialogMessage, okButtonText, options, 0, UIUtil.getErrorIcon())) {
    1 -> appEx.exit(true, false, true)
    2 -> owner.contactSupport()
    3 -> RevealFileAction.openFile(errFile)
    else -> {}
  }
}
