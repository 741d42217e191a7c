// Stand-in for the host platform's AtomicNotNullLazyValue.
package com.intellij.openapi.util;

import java.util.function.Supplier;

/**
 * Unlike the platform's abstract class, this one is final and has no compute() to override; values
 * come only through createValue.
 */
public final class AtomicNotNullLazyValue<T> {
  private final Supplier<? extends T> mySupplier;
  private volatile T myValue;

  private AtomicNotNullLazyValue(Supplier<? extends T> supplier) {
    mySupplier = supplier;
  }

  public static <T> AtomicNotNullLazyValue<T> createValue(Supplier<? extends T> supplier) {
    return new AtomicNotNullLazyValue<>(supplier);
  }

  public T getValue() {
    T value = myValue;
    if (value == null) {
      synchronized (this) {
        value = myValue;
        if (value == null) myValue = value = mySupplier.get();
      }
    }
    return value;
  }
}
