// Stand-in for the host platform's ApplicationListener: told around write actions and before exit.
package com.intellij.openapi.application;

import java.util.EventListener;

public interface ApplicationListener extends EventListener {
  default boolean canExitApplication() { return true; }

  default void applicationExiting() { }

  default void beforeWriteActionStart(Object action) { }

  default void writeActionStarted(Object action) { }

  default void writeActionFinished(Object action) { }

  default void afterWriteActionFinished(Object action) { }
}
