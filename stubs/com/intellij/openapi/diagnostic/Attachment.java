// Stand-in for the host platform's Attachment: a named text sent along with an error report.
package com.intellij.openapi.diagnostic;

public class Attachment {
  private final String myPath;
  private final String myDisplayText;

  public Attachment(String path, String displayText) {
    myPath = path;
    myDisplayText = displayText;
  }

  public String getPath() {
    return myPath;
  }

  public String getDisplayText() {
    return myDisplayText;
  }
}
