// Stand-in for the host platform's StatusText: the text a component shows while it has nothing else to show.
package com.intellij.util.ui;

public class StatusText {
  private String myText;

  public StatusText(String text) {
    myText = text;
  }

  public String getText() {
    return myText;
  }

  public StatusText setText(String text) {
    myText = text;
    return this;
  }
}
