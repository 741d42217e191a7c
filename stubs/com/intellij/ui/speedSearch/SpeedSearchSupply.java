// Stand-in for the host platform's SpeedSearchSupply: the speed search installed on a component, if any.
package com.intellij.ui.speedSearch;

import javax.swing.JComponent;

public abstract class SpeedSearchSupply {
  private static final String KEY = "SpeedSearchSupply";

  public static SpeedSearchSupply getSupply(JComponent component) {
    return (SpeedSearchSupply)component.getClientProperty(KEY);
  }

  /** Puts this speed search on [component]. */
  public void installSupplyTo(JComponent component) {
    component.putClientProperty(KEY, this);
  }

  public abstract String getEnteredPrefix();
}
