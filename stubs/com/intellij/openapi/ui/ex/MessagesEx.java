// Stand-in for the host platform's MessagesEx.
package com.intellij.openapi.ui.ex;

import com.intellij.openapi.ui.Messages;

import javax.swing.Icon;

public class MessagesEx extends Messages {
  public static int showDialog(String message, String title, String[] options, int defaultOptionIndex, Icon icon) {
    return Messages.showDialog(message, title, options, defaultOptionIndex, icon);
  }
}
