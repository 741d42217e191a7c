// Stand-in for the host platform's ITNReporter: the base of the submitters that report errors to the vendor's tracker.
package com.intellij.diagnostic;

import com.intellij.openapi.diagnostic.ErrorReportSubmitter;

public class ITNReporter extends ErrorReportSubmitter {
  @Override
  public String getReportActionText() {
    return DiagnosticBundle.message("error.report.to.jetbrains.action");
  }
}
