// Stand-in for the host platform's IdeKeyEventDispatcher: matches key events to actions' shortcuts; its context holds
// the shortcut of the key event being processed (null between events).
package com.intellij.openapi.keymap.impl;

import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.Shortcut;

public final class IdeKeyEventDispatcher {
  private final KeyProcessorContext myContext = new KeyProcessorContext();

  public KeyProcessorContext getContext() {
    return myContext;
  }

  public static final class KeyProcessorContext {
    private volatile Shortcut myShortcut;

    /** The shortcut of the key event being processed, or null. */
    public Shortcut getShortcut() {
      return myShortcut;
    }

    public void setShortcut(KeyboardShortcut shortcut) {
      myShortcut = shortcut;
    }
  }
}
