// Stand-in for the host platform's PopupHandler: a mouse listener that opens a context popup on the
// platform's popup trigger.
package com.intellij.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public abstract class PopupHandler extends MouseAdapter {
  public abstract void invokePopup(Component comp, int x, int y);

  @Override
  public void mousePressed(MouseEvent e) {
    handle(e);
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    handle(e);
  }

  private void handle(MouseEvent e) {
    if (e.isPopupTrigger() && !e.isConsumed()) {
      invokePopup(e.getComponent(), e.getX(), e.getY());
      e.consume();
    }
  }

  /** Shows the items of the action group [groupId] as a popup menu when [component] is right-clicked. */
  public static PopupHandler installPopupMenu(javax.swing.JComponent component, String groupId, String place) {
    PopupHandler handler = new PopupHandler() {
      @Override
      public void invokePopup(Component comp, int x, int y) {
        com.intellij.openapi.actionSystem.AnAction group = com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction(groupId);
        if (!(group instanceof com.intellij.openapi.actionSystem.ActionGroup)) return;
        javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
        for (com.intellij.openapi.actionSystem.AnAction child : ((com.intellij.openapi.actionSystem.ActionGroup)group).getChildren(null)) {
          menu.add(new javax.swing.JMenuItem(child.getTemplateText()));
        }
        menu.show(comp, x, y);
      }
    };
    component.addMouseListener(handler);
    return handler;
  }
}
