// Stand-in for the host platform's ComponentPopupBuilder: builds a popup around a component.
package com.intellij.openapi.ui.popup;

public interface ComponentPopupBuilder {
  ComponentPopupBuilder addListener(JBPopupListener listener);

  JBPopup createPopup();

  ComponentPopupBuilder setMinSize(java.awt.Dimension minSize);
}
