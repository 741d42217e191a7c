// Stand-in for the host platform's Separator: a line between actions of a group, with an optional title.
package com.intellij.openapi.actionSystem;

/**
 * Holds an optional title; getInstance hands out one shared untitled separator, while the
 * constructors and create make new ones.
 */
public final class Separator extends AnAction {
  private static final Separator ourInstance = new Separator();

  private final String separatorText;

  public Separator() {
    this(null);
  }

  public Separator(String text) {
    separatorText = text;
  }

  public static Separator getInstance() {
    return ourInstance;
  }

  public static Separator create() {
    return new Separator();
  }

  public static Separator create(String text) {
    return new Separator(text);
  }

  public String getText() {
    return separatorText;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    throw new UnsupportedOperationException("A separator is not performed");
  }

  @Override
  public String toString() {
    return separatorText == null ? "Separator" : "Separator (" + separatorText + ")";
  }
}
