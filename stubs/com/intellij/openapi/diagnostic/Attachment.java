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

  /** The file name part of the path. */
  public String getName() {
    return new java.io.File(myPath).getName();
  }

  public java.io.InputStream openContentStream() {
    return new java.io.ByteArrayInputStream(myDisplayText.getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }
}
