// Stand-in for the host platform's CustomStatusBarWidget: a status bar widget drawn by its own component.
package com.intellij.openapi.wm;

import javax.swing.JComponent;

public interface CustomStatusBarWidget extends StatusBarWidget {
  JComponent getComponent();
}
