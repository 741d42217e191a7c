// Stand-in for the host platform's ApplicationActivationListener: told when the IDE's window gains or loses focus.
package com.intellij.openapi.application;

import com.intellij.openapi.wm.IdeFrame;
import com.intellij.util.messages.Topic;

public interface ApplicationActivationListener {
  Topic<ApplicationActivationListener> TOPIC = new Topic<>(ApplicationActivationListener.class, Topic.BroadcastDirection.NONE);

  default void applicationActivated(IdeFrame ideFrame) { }

  default void applicationDeactivated(IdeFrame ideFrame) { }
}
