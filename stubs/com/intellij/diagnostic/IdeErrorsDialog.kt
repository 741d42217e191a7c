// Stand-in for the host platform's errors dialog: the launcher's `errors` command lists the errors caught, `errors report`
// sends them with the plug-in's error submitter (the errorHandler extension) and prints what became of each; `errors account` changes its account.
package com.intellij.diagnostic

import com.intellij.openapi.diagnostic.ErrorReportSubmitter
import com.intellij.openapi.diagnostic.SubmittedReportInfo
import com.intellij.util.Consumer
import java.io.PrintStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

object IdeErrorsDialog {
  fun command(args: String, out: PrintStream) {
    // `errors account`: the dialog's change-account link, then the account reports are sent under
    if (args == "account") return ErrorReportSubmitter.EP_NAME.extensionList.firstOrNull()
      ?.also { it.changeReporterAccount(javax.swing.JPanel()) }.let { out.println("Account: ${it?.reporterAccount}") }
    val errors = MessagePool.getInstance().fatalErrors
    if (errors.isEmpty()) return out.println("No errors")
    errors.forEachIndexed { i, event -> out.println("Error ${i + 1}: ${event.message}" + (event.throwable?.let { " ($it)" } ?: "")) }
    if (args != "report") return
    val submitter = ErrorReportSubmitter.EP_NAME.extensionList.firstOrNull() ?: return out.println("No error submitter")
    for (event in errors) {
      val done = CompletableFuture<SubmittedReportInfo>()
      if (!submitter.submit(arrayOf(event), null, javax.swing.JPanel(), Consumer { done.complete(it) })) out.println("Not sent")
      else done.get(60, TimeUnit.SECONDS).let { out.println("${submitter.reportActionText}: ${it.status} ${it.linkText ?: ""} ${it.url ?: ""}") }
    }
    MessagePool.getInstance().clearErrors()
  }
}
