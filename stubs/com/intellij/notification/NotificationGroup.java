// Stand-in for the host platform's NotificationGroup: makes notifications carrying the group's id.
package com.intellij.notification;

public final class NotificationGroup {
  private final String myDisplayId;

  public NotificationGroup(String displayId) {
    myDisplayId = displayId;
  }

  public String getDisplayId() {
    return myDisplayId;
  }

  public Notification createNotification(String content, NotificationType type) {
    return new Notification(myDisplayId, content, type);
  }

  public Notification createNotification(String title, String content, NotificationType type) {
    return new Notification(myDisplayId, title, content, type);
  }
}
