package com.jetbrains.cidr.xcode;

/**
 * An answer that is a long.
 */
public final class LongMapper implements Mapper<Long> {
  public static final LongMapper INSTANCE = new LongMapper();

  private LongMapper() {
  }
}
