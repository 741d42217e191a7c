package com.jetbrains.cidr.xcode;

import org.jetbrains.annotations.NotNull;

/**
 * A syntax error met while reading a spec, plist or project file.
 */
public class SpecParsingException extends InvalidSpecException {
  public SpecParsingException(@NotNull String message) {
    super(message);
  }

  public SpecParsingException(@NotNull Throwable cause) {
    super(cause);
  }
}
