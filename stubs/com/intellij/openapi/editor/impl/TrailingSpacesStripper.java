// Stand-in for the host platform's TrailingSpacesStripper: whether trailing spaces of a file may be stripped when it is saved.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

public final class TrailingSpacesStripper {
  private static final Key<Boolean> DISABLE_FOR_FILE_KEY = Key.create("DISABLE_TRAILING_SPACE_STRIPPER_FOR_FILE_KEY");

  private TrailingSpacesStripper() {
  }

  public static void setEnabled(VirtualFile file, boolean enabled) {
    file.putUserData(DISABLE_FOR_FILE_KEY, enabled ? null : Boolean.TRUE);
  }
}
