// Stand-in for the host platform's PowerSaveMode: the application-wide power save switch, announced on the application's bus when it changes.
package com.intellij.ide;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.messages.Topic;

public final class PowerSaveMode {
  public static final Topic<Listener> TOPIC = new Topic<>("PowerSaveMode.Listener", Listener.class);

  private static volatile boolean ourEnabled;

  private PowerSaveMode() {
  }

  public static boolean isEnabled() {
    return ourEnabled;
  }

  public static void setEnabled(boolean enabled) {
    if (ourEnabled == enabled) return;
    ourEnabled = enabled;
    ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).powerSaveStateChanged();
  }

  @FunctionalInterface
  public interface Listener {
    void powerSaveStateChanged();
  }
}
