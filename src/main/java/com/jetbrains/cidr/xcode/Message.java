package com.jetbrains.cidr.xcode;

import com.intellij.notification.NotificationType;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.jetbrains.cidr.CocoaCommonBundle;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One line of the Xcode choice notification; a line with an action is shown as a link that runs it.
 */
public final class Message {
  @NotNull private final NotificationType myType;
  @NotNull private final String myMessage;
  @Nullable private final Runnable myAction;

  private Message(@NotNull NotificationType type, @NotNull String message, @Nullable Runnable action) {
    myType = type;
    myMessage = message;
    myAction = action;
  }

  public static @NotNull Message newMessage(@NotNull NotificationType type, @NotNull String message) {
    return new Message(type, message, null);
  }

  public static @NotNull Message newBundleMessage(@NotNull NotificationType type, @NotNull String key, Object @NotNull ... params) {
    return newMessage(type, CocoaCommonBundle.message(key, params));
  }

  public static @NotNull Message newSeparator() {
    return newMessage(NotificationType.INFORMATION, "");
  }

  /**
   * A link that saves the installation at the given developer folder as the selected one (used
   * after a restart).
   */
  public static @NotNull Message newSwitchMessage(@NotNull String message, @NotNull File baseFile) {
    return new Message(NotificationType.INFORMATION, message,
                       () -> XcodeSettingsBase.getInstance().setSelectedXcodeBasePath(baseFile.getPath()));
  }

  /**
   * A link that opens the Xcode settings page.
   */
  public static @NotNull Message newSelectXcodeManuallyMessage(@NotNull String message) {
    return new Message(NotificationType.INFORMATION, message,
                       () -> ShowSettingsUtil.getInstance().showSettingsDialog(null, "XcodeSettings"));
  }

  public @NotNull NotificationType getType() {
    return myType;
  }

  public @NotNull String getMessage() {
    return myMessage;
  }

  public @Nullable Runnable getAction() {
    return myAction;
  }
}
