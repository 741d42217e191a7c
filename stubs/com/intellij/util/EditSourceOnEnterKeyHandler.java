// Stand-in for the host platform's EditSourceOnEnterKeyHandler: Enter in a tree navigates to what the tree's data
// provider names as its navigatable.
package com.intellij.util;

import javax.swing.JTree;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public final class EditSourceOnEnterKeyHandler {
  public static void install(JTree tree) {
    tree.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() != KeyEvent.VK_ENTER || tree.getSelectionPath() == null) return;
        EditSourceOnDoubleClickHandler.navigate(tree, true);
        e.consume();
      }
    });
  }
}
