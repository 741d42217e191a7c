// Stand-in for the host platform's SubmittedReportInfo: what became of an error report sent from the IDE.
package com.intellij.openapi.diagnostic;

public class SubmittedReportInfo {
  public enum SubmissionStatus { NEW_ISSUE, DUPLICATE, FAILED, DISABLED }

  private final String myUrl;
  private final String myLinkText;
  private final SubmissionStatus myStatus;

  public SubmittedReportInfo(String url, String linkText, SubmissionStatus status) {
    myUrl = url;
    myLinkText = linkText;
    myStatus = status;
  }

  public SubmittedReportInfo(SubmissionStatus status) {
    this(null, null, status);
  }

  public String getURL() { return myUrl; }

  public String getLinkText() { return myLinkText; }

  public SubmissionStatus getStatus() { return myStatus; }
}
