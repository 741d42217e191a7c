// Stand-in for the host platform's MessageBus: publishers and subscribers meet on topics.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import kotlinx.coroutines.CoroutineScope;

public interface MessageBus extends Disposable {
  <L> L syncPublisher(Topic<L> topic);

  /** The publisher of [topic], with the descriptor's listeners of it created at once. */
  <L> L syncAndPreloadPublisher(Topic<L> topic);

  MessageBusConnection connect();

  MessageBusConnection connect(Disposable parentDisposable);

  MessageBusConnection connect(CoroutineScope coroutineScope);

  MessageBus getParent();

  boolean isDisposed();
}
