// Stand-in for the host platform's Messages: dialogs shown through the headless host's console, the
// answer typed as a button's number (1 for the first) or its text.
package com.intellij.openapi.ui;

import com.intellij.idea.HostConsole;

import javax.swing.Icon;
import java.util.List;

public class Messages {
  public static final int YES = 0;
  public static final int OK = 0;
  public static final int NO = 1;
  public static final int CANCEL = 2;

  /**
   * This stub returns null, unlike the platform, which returns its question icon;
   * getInformationIcon below does the same.
   */
  public static Icon getQuestionIcon() {
    return null;
  }

  public static Icon getInformationIcon() {
    return null;
  }

  public static String getOkButton() {
    return "OK";
  }

  /** Shows the message with its buttons; returns the chosen button's index, or -1 when nothing was chosen. */
  public static int showDialog(String message, String title, String[] options, int defaultIndex, Icon icon) {
    StringBuilder prompt = new StringBuilder("[").append(title).append("] ").append(message).append('\n');
    for (int i = 0; i < options.length; i++) prompt.append("  ").append(i + 1).append(") ").append(options[i]).append('\n');
    String answer = HostConsole.ask(prompt.append("choose: ").toString());
    if (answer == null) return -1;
    answer = answer.trim();
    if (answer.isEmpty()) return defaultIndex;
    for (int i = 0; i < options.length; i++) {
      if (answer.equals(String.valueOf(i + 1)) || answer.equalsIgnoreCase(options[i])) return i;
    }
    return -1;
  }

  public static int showYesNoDialog(String message, String title, String yesText, String noText, Icon icon) {
    int result = showDialog(message, title, new String[]{yesText, noText}, 0, icon);
    return result == 0 ? YES : NO;
  }

  public static int showYesNoCancelDialog(String message, String title, String yesText, String noText, String cancelText, Icon icon) {
    int result = showDialog(message, title, new String[]{yesText, noText, cancelText}, 0, icon);
    return result == 0 ? YES : result == 1 ? NO : CANCEL;
  }

  public static int showYesNoCancelDialog(String message, String title, Icon icon) {
    return showYesNoCancelDialog(message, title, "Yes", "No", "Cancel", icon);
  }

  /**
   * This stub ignores the project argument, while the platform shows the dialog over that
   * project's window.
   */
  public static void showInfoMessage(com.intellij.openapi.project.Project project, String message, String title) {
    showInfoMessage(message, title);
  }

  public static void showInfoMessage(String message, String title) {
    showDialog(message, title, new String[]{getOkButton()}, 0, null);
  }

  public static int showMessageDialog(String message, String title, Icon icon) {
    return showDialog(message, title, new String[]{getOkButton()}, 0, icon);
  }

  public static String showInputDialog(String message, String title, Icon icon) {
    return HostConsole.ask("[" + title + "] " + message + ": ");
  }

  public static String showInputDialog(java.awt.Component parent, String message, String title, Icon icon) {
    return showInputDialog(message, title, icon);
  }

  /** The typed line; the field would start with [initialValue] (a typed empty line keeps it). */
  public static String showInputDialog(java.awt.Component parent, String message, String title, Icon icon, String initialValue, InputValidator validator) {
    String line = HostConsole.ask("[" + title + "] " + message + " (" + initialValue + "): ");
    return line == null ? null : line.isEmpty() ? initialValue : line;
  }

  public static List<String> buttons(String... texts) {
    return List.of(texts);
  }
}
