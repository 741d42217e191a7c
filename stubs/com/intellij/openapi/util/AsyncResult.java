// Stand-in for the host platform's AsyncResult: a value that comes later, with handlers for when it is done.
package com.intellij.openapi.util;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class AsyncResult<T> {
  private final CompletableFuture<T> myFuture;

  public AsyncResult(CompletableFuture<T> future) {
    myFuture = future;
  }

  /** Calls [consumer] with the value once it is there (at once when it is). */
  @SuppressWarnings("unchecked")
  public <V> AsyncResult<T> doWhenDone(Consumer<V> consumer) {
    myFuture.thenAccept(value -> consumer.accept((V)value));
    return this;
  }
}
