// Stand-in for the host platform's IntentionActionWithTextCaching: a platform intention in a menu, with its text.
package com.intellij.codeInsight.intention.impl;

public class IntentionActionWithTextCaching {
  private final String myText;
  private final com.intellij.codeInsight.intention.IntentionAction myAction;

  public IntentionActionWithTextCaching(String text) {
    myText = text;
    myAction = null;
  }

  public IntentionActionWithTextCaching(com.intellij.codeInsight.intention.IntentionAction action) {
    myText = action.getText();
    myAction = action;
  }

  /** The intention; null for one known by its text only. */
  public com.intellij.codeInsight.intention.IntentionAction getAction() {
    return myAction;
  }

  public String getText() {
    return myText;
  }
}
