// Stand-in for the host platform's MessageBusConnection: a subscriber's handle, ended by disconnect or dispose.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

public interface MessageBusConnection extends Disposable {
  <L> void subscribe(Topic<L> topic, L handler);

  void disconnect();
}
