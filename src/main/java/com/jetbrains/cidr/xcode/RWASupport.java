package com.jetbrains.cidr.xcode;

/**
 * Read/write access checks shared by the RWA collections: every read goes through
 * {@link Checker#checkRead()} and every change through {@link Checker#checkWrite()}.
 */
public final class RWASupport {
  public interface Checker {
    void checkRead();

    void checkWrite();
  }

  private RWASupport() {
  }
}
