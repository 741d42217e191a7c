// Stand-in for the host platform's Shortcut: a way to invoke an action from the keyboard or mouse.
package com.intellij.openapi.actionSystem;

public abstract class Shortcut {
  /** Whether pressing this shortcut also presses the other (one starts the other's chord, or they are equal). */
  public abstract boolean startsWith(Shortcut shortcut);
}
