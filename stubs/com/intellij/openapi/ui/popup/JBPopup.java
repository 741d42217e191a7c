// Stand-in for the host platform's JBPopup: a popup window.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;
import java.awt.Dimension;

public interface JBPopup extends Disposable {
  JComponent getContent();

  Dimension getSize();

  void setSize(Dimension size);

  boolean isVisible();

  void cancel();

  void show(com.intellij.ui.awt.RelativePoint point);

  /** [listener] is told before the popup shows and after it closes. */
  void addListener(JBPopupListener listener);
}
