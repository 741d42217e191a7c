/*
 * Checked exception for device failures. It is built from a plain message, from a message with a
 * cause, or from an NSError, whose localizedDescription becomes the message.
 */
package com.jetbrains.cidr.execution.deviceSupport;

import com.intellij.ui.mac.foundation.Foundation;
import com.intellij.ui.mac.foundation.ID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A failure of a device operation; one made from an NSError carries the error's localized
 * description.
 */
public class AMDeviceException extends Exception {
  public AMDeviceException(@NotNull String message) {
    super(message);
  }

  public AMDeviceException(@NotNull String message, @Nullable Throwable cause) {
    super(message, cause);
  }

  public AMDeviceException(@NotNull ID nsError) {
    this(getLocalizedDescription(nsError));
  }

  public static @NotNull String getLocalizedDescription(@NotNull ID nsError) {
    // Sends localizedDescription to the NSError and converts the reply via UTF-8. A null
    // conversion becomes an empty string, so the message is never null.
    String description = Foundation.toStringViaUTF8(Foundation.invoke(nsError, "localizedDescription"));
    return description != null ? description : "";
  }
}
