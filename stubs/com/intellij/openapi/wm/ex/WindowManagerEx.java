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

  private static final com.intellij.openapi.util.Key<IdeFrame> FRAME = com.intellij.openapi.util.Key.create("WindowManagerEx.frame");

  /**
   * The project's main window: this headless host shows none, so it is a frame whose component is never shown, made on
   * first use and kept with the project; null for no project.
   */
  public IdeFrame findFrameFor(Project project) {
    if (project == null) return null;
    synchronized (project) {
      IdeFrame frame = project.getUserData(FRAME);
      if (frame == null) {
        javax.swing.JPanel component = new javax.swing.JPanel();
        frame = new IdeFrame() {
          @Override
          public Project getProject() {
            return project;
          }

          @Override
          public javax.swing.JComponent getComponent() {
            return component;
          }
        };
        project.putUserData(FRAME, frame);
      }
      return frame;
    }
  }
}
