// Stand-in for the host platform's ActionButton: a button of one action, showing its presentation's text and enabled state; pressing it performs the action.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ex.ActionUtil;

import javax.swing.JButton;
import javax.swing.JComponent;
import java.awt.BorderLayout;
import java.awt.Dimension;

public class ActionButton extends JComponent {
  private final AnAction myAction;
  private final Presentation myPresentation;
  private final String myPlace;

  public ActionButton(AnAction action, Presentation presentation, String place, Dimension minimumSize) {
    myAction = action;
    myPresentation = presentation;
    myPlace = place;
    setLayout(new BorderLayout());
    setMinimumSize(minimumSize);
    // the face the user presses: the presentation's text, enabled while the presentation is
    add(new JButton() {
      @Override
      public String getText() {
        return myPresentation == null ? "" : myPresentation.getText();
      }

      @Override
      public boolean isEnabled() {
        return myPresentation == null || myPresentation.isEnabled();
      }
    }, BorderLayout.CENTER);
    ((JButton)getComponent(0)).addActionListener(e -> ActionUtil.performAction(myAction, createEvent()));
    ActionUtil.updateAction(action, createEvent());
  }

  private AnActionEvent createEvent() {
    return new AnActionEvent(null, DataContext.EMPTY_CONTEXT, myPlace, myPresentation);
  }

  public AnAction getAction() {
    return myAction;
  }

  public Presentation getPresentation() {
    return myPresentation;
  }
}
