// Stand-in for the host platform's UISettings: the appearance settings; a change is told on the application's bus.
package com.intellij.ide.ui;

import com.intellij.openapi.application.ApplicationManager;

public final class UISettings {
  private static final UISettings INSTANCE = new UISettings();

  public static UISettings getInstance() {
    return INSTANCE;
  }

  /** Tells the UISettingsListener subscribers (of the application and its projects) that the settings changed. */
  public void fireUISettingsChanged() {
    ApplicationManager.getApplication().getMessageBus().syncPublisher(UISettingsListener.TOPIC).uiSettingsChanged(this);
  }
}
