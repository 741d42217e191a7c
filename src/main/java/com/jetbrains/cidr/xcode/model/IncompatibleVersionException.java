package com.jetbrains.cidr.xcode.model;

import com.jetbrains.cidr.xcode.InvalidSpecException;

import org.jetbrains.annotations.NotNull;

/**
 * A project file in a format older than this model reads.
 */
public class IncompatibleVersionException extends InvalidSpecException {
  public IncompatibleVersionException(@NotNull String message) {
    super(message);
  }
}
