package com.jetbrains.cidr.xcode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A spec, plist or project file whose content does not have the expected form. Unchecked, so parsers
 * deep in a read can throw it through callbacks.
 */
public class InvalidSpecException extends RuntimeException {
  public InvalidSpecException(@NotNull String message) {
    super(message);
  }

  public InvalidSpecException(@NotNull Throwable cause) {
    super(cause.getMessage(), cause);
  }

  public InvalidSpecException(@NotNull String message, @Nullable Throwable cause) {
    super(message, cause);
  }

  @NotNull
  public static InvalidSpecException unexpectedPListFormat(@Nullable Object where) {
    return new InvalidSpecException("Unexpected plist format" + (where == null ? "" : ": " + where));
  }
}
