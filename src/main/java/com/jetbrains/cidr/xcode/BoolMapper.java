package com.jetbrains.cidr.xcode;

/**
 * An answer that is a BOOL.
 */
public final class BoolMapper implements Mapper<Boolean> {
  public static final BoolMapper INSTANCE = new BoolMapper();

  private BoolMapper() {
  }
}
