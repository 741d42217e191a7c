/*
 * Turns link clicks in a notification into message actions. The href text is parsed as an index
 * into the message list given at construction.
 */
package com.jetbrains.cidr.xcode;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;

import java.util.List;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the action of the message whose index is the followed link's href, then expires the
 * notification.
 */
public final class LinkClicker implements NotificationListener {
  @NotNull private final List<Message> myMessages;

  public LinkClicker(@NotNull List<Message> messages) {
    myMessages = messages;
  }

  @Override
  public void hyperlinkUpdate(Notification notification, HyperlinkEvent event) {
    // Only activation counts; hover enter and exit events are ignored.
    if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
    int index;
    try {
      index = Integer.parseInt(event.getDescription());
    }
    catch (NumberFormatException e) {
      return;
    }
    // A non-numeric or out-of-range href, or a message without an action, leaves the notification
    // open.
    if (index < 0 || index >= myMessages.size()) return;
    Runnable action = myMessages.get(index).getAction();
    if (action == null) return;
    notification.expire();
    action.run();
  }
}
