// Stand-in for the host platform's WindowManagerEx: the windows and focus of the IDE; this headless host shows no
// window, so there is none to find.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.WindowManager;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

public class WindowManagerEx extends WindowManager {
  private static final WindowManagerEx ourInstance = new WindowManagerEx();

  public static WindowManagerEx getInstanceEx() {
    return ourInstance;
  }

  /** The component that has the focus in a window of the project, or null. */
  public Component getFocusedComponent(Project project) {
    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
  }

  public Window getMostRecentFocusedWindow() {
    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
  }

  /** The project's main window, or null when it has none. */
  public IdeFrame findFrameFor(Project project) {
    return null;
  }
}
