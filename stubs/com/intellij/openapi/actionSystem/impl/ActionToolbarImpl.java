// Stand-in for the host platform's ActionToolbarImpl: a row of buttons for the actions of a group.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.ActionGroup;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ActionToolbarImpl extends JPanel implements com.intellij.openapi.actionSystem.ActionToolbar {
  private final String myPlace;
  private final ActionGroup myGroup;
  private JComponent myTargetComponent;

  public ActionToolbarImpl(String place, ActionGroup group, boolean horizontal) {
    myPlace = place;
    myGroup = group;
  }

  public String getPlace() {
    return myPlace;
  }

  public ActionGroup getActionGroup() {
    return myGroup;
  }

  /** The component whose data context the toolbar's actions get. */
  public void setTargetComponent(JComponent component) {
    myTargetComponent = component;
  }

  public JComponent getTargetComponent() {
    return myTargetComponent;
  }

  @Override
  public JComponent getComponent() {
    return this;
  }
}
