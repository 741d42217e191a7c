// Stand-in for the host platform's PopupFactoryImpl: list popups shown through the host's console.
package com.intellij.ui.popup;

import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.popup.list.ListPopupImpl;

import javax.swing.JComponent;
import java.awt.Point;

public class PopupFactoryImpl extends JBPopupFactory {
  private static final PopupFactoryImpl ourInstance = new PopupFactoryImpl();

  public static PopupFactoryImpl getInstance() {
    return ourInstance;
  }

  @Override
  public ListPopup createListPopup(ListPopupStep step) {
    return new ListPopupImpl(null, step);
  }

  /** Below the component's selected row for a list or tree, else in its middle. */
  public RelativePoint guessBestPopupLocation(JComponent component) {
    if (component instanceof javax.swing.JTree tree && tree.getSelectionPath() != null) {
      java.awt.Rectangle row = tree.getPathBounds(tree.getSelectionPath());
      if (row != null) return new RelativePoint(component, new Point(row.x, row.y + row.height));
    }
    return new RelativePoint(component, new Point(component.getWidth() / 2, component.getHeight() / 2));
  }
}
