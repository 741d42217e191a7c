// Stand-in for the host platform's UndoConstants: keys that keep changes of a document or file out of undo.
package com.intellij.openapi.command.undo;

import com.intellij.openapi.util.Key;

public final class UndoConstants {
  public static final Key<Boolean> DONT_RECORD_UNDO = Key.create("DONT_RECORD_UNDO");
  public static final Key<Boolean> FORCE_RECORD_UNDO = Key.create("FORCE_RECORD_UNDO");

  private UndoConstants() {
  }
}
