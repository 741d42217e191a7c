// Stand-in for the host platform's IdeFrame: a main window of the IDE.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface IdeFrame {
  Project getProject();

  /** The frame's component. */
  default javax.swing.JComponent getComponent() {
    return null;
  }
}
