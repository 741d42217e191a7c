// Stand-in for the host platform's UISettingsListener: told when the appearance settings change.
package com.intellij.ide.ui;

import com.intellij.util.messages.Topic;

public interface UISettingsListener {
  Topic<UISettingsListener> TOPIC = new Topic<>(UISettingsListener.class, Topic.BroadcastDirection.TO_CHILDREN);

  void uiSettingsChanged(UISettings uiSettings);
}
