// Stand-in for the host platform's UISettings: the appearance settings; a change is told on the application's bus.
package com.intellij.ide.ui;

import com.intellij.openapi.application.ApplicationManager;

public final class UISettings {
  private static final UISettings INSTANCE = new UISettings();

  public static UISettings getInstance() {
    return INSTANCE;
  }

  private volatile int myMaxLookupWidth = 600;

  /** Whether hovering the editor shows a preview of what is under the mouse. */
  public volatile boolean showEditorToolTip = true;

  /** The widest the completion lookup may grow, in pixels. */
  public int getMaxLookupWidth() {
    return myMaxLookupWidth;
  }

  public void setMaxLookupWidth(int width) {
    myMaxLookupWidth = width;
  }

  /** Tells the UISettingsListener subscribers (of the application and its projects) that the settings changed. */
  public void fireUISettingsChanged() {
    ApplicationManager.getApplication().getMessageBus().syncPublisher(UISettingsListener.TOPIC).uiSettingsChanged(this);
  }
}
