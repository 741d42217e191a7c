// Stand-in for the host platform's NSWorkspace accessor.
package com.intellij.ui.mac.foundation;

public final class NSWorkspace {
  private NSWorkspace() {
  }

  /** The shared workspace object; nil where the runtime has no NSWorkspace class (off macOS). */
  public static ID getInstance() {
    return Foundation.invoke(Foundation.getObjcClass("NSWorkspace"), "sharedWorkspace");
  }
}
