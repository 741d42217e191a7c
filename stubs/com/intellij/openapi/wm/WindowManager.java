// Stand-in for the host platform's WindowManager: this headless host opens no windows, so there is no frame
// to parent a dialog to.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

public class WindowManager {
  private static final WindowManager ourInstance = new WindowManager();

  public static WindowManager getInstance() {
    return ourInstance;
  }

  /** The window a dialog for the project would be parented to; none while the host runs headless. */
  public Window suggestParentWindow(Project project) {
    if (GraphicsEnvironment.isHeadless()) return null;
    for (Window window : Window.getWindows()) {
      if (window.isActive()) return window;
    }
    return null;
  }
}
