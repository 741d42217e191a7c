// Stand-in for the host platform's UndoUtil: runs changes that undo must not record.
package com.intellij.openapi.command.undo;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.util.ThrowableRunnable;

public final class UndoUtil {
  private UndoUtil() {
  }

  /** Runs [runnable] with undo recording off for [document], then restores what was set before. */
  public static <T extends Throwable> void disableUndoIn(Document document, ThrowableRunnable<T> runnable) throws T {
    Boolean before = document.getUserData(UndoConstants.DONT_RECORD_UNDO);
    document.putUserData(UndoConstants.DONT_RECORD_UNDO, Boolean.TRUE);
    try {
      runnable.run();
    }
    finally {
      document.putUserData(UndoConstants.DONT_RECORD_UNDO, before);
    }
  }

  public static void disableUndoFor(UserDataHolder holder) {
    holder.putUserData(UndoConstants.DONT_RECORD_UNDO, Boolean.TRUE);
  }

  public static boolean isUndoDisabledFor(UserDataHolder holder) {
    return Boolean.TRUE.equals(holder.getUserData(UndoConstants.DONT_RECORD_UNDO));
  }

  private static final com.intellij.openapi.util.Key<Boolean> FORCE_UNDO = com.intellij.openapi.util.Key.create("FORCE_UNDO");

  /** Marks [file] so that its changes are recorded for undo even where they would not be (set while it is refreshed). */
  public static void setForceUndoFlag(com.intellij.openapi.vfs.VirtualFile file, boolean flag) {
    file.putUserData(FORCE_UNDO, flag ? Boolean.TRUE : null);
  }

  public static boolean isForceUndoFlagSet(com.intellij.openapi.vfs.VirtualFile file) {
    return Boolean.TRUE.equals(file.getUserData(FORCE_UNDO));
  }

  /** Runs [runnable] with the file marked so that its changes are recorded for undo even outside an editor. */
  public static void forceUndoIn(com.intellij.openapi.vfs.VirtualFile file, Runnable runnable) {
    Boolean before = file.getUserData(FORCE_UNDO);
    file.putUserData(FORCE_UNDO, Boolean.TRUE);
    try {
      runnable.run();
    }
    finally {
      file.putUserData(FORCE_UNDO, before);
    }
  }
}
