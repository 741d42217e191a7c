package com.jetbrains.cidr.xcode;

import com.intellij.notification.Notification;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The outcome of choosing Xcode: the installation to use, the notification explaining the choice
 * (null when there is nothing to say) and the messages it is made of.
 */
public final class Result {
  @NotNull private final XcodeInstallation mySelectedInstallation;
  @Nullable private final Notification myNotification;
  @NotNull private final List<Message> myMessages;

  public Result(@NotNull XcodeInstallation selectedInstallation, @Nullable Notification notification, @NotNull List<Message> messages) {
    mySelectedInstallation = selectedInstallation;
    myNotification = notification;
    myMessages = messages;
  }

  public @NotNull XcodeInstallation getSelectedInstallation() {
    return mySelectedInstallation;
  }

  public @Nullable Notification getNotification() {
    return myNotification;
  }

  public @NotNull List<Message> getMessages() {
    return myMessages;
  }
}
