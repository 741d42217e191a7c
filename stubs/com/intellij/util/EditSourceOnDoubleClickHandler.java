// Stand-in for the host platform's EditSourceOnDoubleClickHandler: a double click in a tree navigates to what the
// tree's data provider names as its navigatable.
package com.intellij.util;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.UiDataProvider;
import com.intellij.pom.Navigatable;

import javax.swing.JTree;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public final class EditSourceOnDoubleClickHandler {
  public static void install(JTree tree) {
    tree.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() != 2 || tree.getSelectionPath() == null) return;
        navigate(tree, true);
        e.consume();
      }
    });
  }

  static void navigate(JTree tree, boolean requestFocus) {
    Navigatable navigatable = UiDataProvider.dataContextOf(tree).getData(CommonDataKeys.NAVIGATABLE);
    if (navigatable != null && navigatable.canNavigate()) navigatable.navigate(requestFocus);
  }
}
