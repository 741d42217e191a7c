// Stand-in for the host platform's NotificationAction: an action offered in a notification.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public abstract class NotificationAction extends AnAction {
  protected NotificationAction(String text) {
    super(text);
  }

  public abstract void actionPerformed(AnActionEvent e, Notification notification);

  @Override
  public void actionPerformed(AnActionEvent e) {
  }

  /** An action that runs [action] and then expires its notification. */
  public static NotificationAction createSimpleExpiring(String text, Runnable action) {
    return new NotificationAction(text) {
      @Override
      public void actionPerformed(AnActionEvent e, Notification notification) {
        action.run();
        notification.expire();
      }
    };
  }

  /** An action that runs [action] with the event and its notification. */
  public static NotificationAction create(String text, kotlin.jvm.functions.Function2<? super AnActionEvent, ? super Notification, kotlin.Unit> action) {
    return new NotificationAction(text) {
      @Override
      public void actionPerformed(AnActionEvent e, Notification notification) {
        action.invoke(e, notification);
      }
    };
  }
}
