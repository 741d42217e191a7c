// Stand-in for the host platform's ErrorReportSubmitter: the extension (com.intellij.errorHandler) that sends the
// errors the IDE caught to where they are reported.
package com.intellij.openapi.diagnostic;

import com.intellij.util.Consumer;

import java.awt.Component;

public abstract class ErrorReportSubmitter {
  public static final com.intellij.openapi.extensions.ExtensionPointName<ErrorReportSubmitter> EP_NAME =
    com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.errorHandler");

  public abstract String getReportActionText();

  public String getReporterAccount() {
    return null;
  }

  public void changeReporterAccount(Component parentComponent) {
  }

  /** Sends the events; [consumer] hears what became of the report. False when nothing is sent. */
  public boolean submit(IdeaLoggingEvent[] events, String additionalInfo, Component parentComponent,
                        Consumer<? super SubmittedReportInfo> consumer) {
    return false;
  }
}
