// Stand-in for the host platform's IntentionActionWithTextCaching: a platform intention in a menu, with its text.
package com.intellij.codeInsight.intention.impl;

public class IntentionActionWithTextCaching {
  private final String myText;

  public IntentionActionWithTextCaching(String text) {
    myText = text;
  }

  public String getText() {
    return myText;
  }
}
