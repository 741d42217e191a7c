// Stand-in for the host platform's AppLifecycleListener: told when the application starts and closes.
package com.intellij.ide;

import com.intellij.util.messages.Topic;

import java.util.List;

public interface AppLifecycleListener {
  Topic<AppLifecycleListener> TOPIC = new Topic<>(AppLifecycleListener.class, Topic.BroadcastDirection.NONE);

  default void appStarted() { }

  default void appFrameCreated(List<String> commandLineArgs) { }

  default void appWillBeClosed(boolean isRestart) { }

  default void appClosing() { }
}
