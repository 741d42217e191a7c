// Stand-in for the host platform's KeyboardShortcut: one key stroke, or a chord of two.
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;
import java.util.Objects;

/**
 * Lacks the platform class's static fromString parser, so a shortcut here can only be built from
 * key strokes.
 */
public final class KeyboardShortcut extends Shortcut {
  private final KeyStroke myFirstKeyStroke;
  private final KeyStroke mySecondKeyStroke;

  public KeyboardShortcut(KeyStroke firstKeyStroke, KeyStroke secondKeyStroke) {
    myFirstKeyStroke = Objects.requireNonNull(firstKeyStroke);
    mySecondKeyStroke = secondKeyStroke;
  }

  public KeyStroke getFirstKeyStroke() {
    return myFirstKeyStroke;
  }

  public KeyStroke getSecondKeyStroke() {
    return mySecondKeyStroke;
  }

  @Override
  public boolean startsWith(Shortcut shortcut) {
    if (!(shortcut instanceof KeyboardShortcut other)) return false;
    return myFirstKeyStroke.equals(other.myFirstKeyStroke) && (other.mySecondKeyStroke == null || other.mySecondKeyStroke.equals(mySecondKeyStroke));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof KeyboardShortcut other && myFirstKeyStroke.equals(other.myFirstKeyStroke) && Objects.equals(mySecondKeyStroke, other.mySecondKeyStroke);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myFirstKeyStroke, mySecondKeyStroke);
  }

  @Override
  public String toString() {
    return mySecondKeyStroke == null ? myFirstKeyStroke.toString() : myFirstKeyStroke + ", " + mySecondKeyStroke;
  }
}
