// Stand-in for the host platform's JBPopupFactory: makes the popups.
package com.intellij.openapi.ui.popup;

import com.intellij.ui.popup.PopupFactoryImpl;

public abstract class JBPopupFactory {
  public static JBPopupFactory getInstance() {
    return PopupFactoryImpl.getInstance();
  }

  public abstract ListPopup createListPopup(ListPopupStep step);

  public <T> PopupChooserBuilder<T> createListPopupBuilder(javax.swing.JList<T> list) {
    return new PopupChooserBuilder<>(list);
  }

  public <T> PopupChooserBuilder<T> createPopupChooserBuilder(java.util.List<? extends T> items) {
    return new PopupChooserBuilder<>(items);
  }
}
