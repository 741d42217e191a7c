// Stand-in for the host platform's Notification: this headless host prints a notification it shows (and logs
// it); the shown ones are kept, newest last, so that a link in one can be followed (followLink).
package com.intellij.notification;

import com.intellij.idea.HostConsole;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import javax.swing.event.HyperlinkEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Notification {
  private static final List<Notification> ourShown = new CopyOnWriteArrayList<>();
  private final String myGroupId;
  private String myTitle = "";
  private String myContent;
  private final NotificationType myType;
  private NotificationListener myListener;
  private boolean myExpired;
  private final List<com.intellij.openapi.actionSystem.AnAction> myActions = new CopyOnWriteArrayList<>();

  public Notification(String groupId, String content, NotificationType type) {
    myGroupId = groupId;
    myContent = content;
    myType = type;
  }

  public Notification(String groupId, String title, String content, NotificationType type) {
    this(groupId, content, type);
    myTitle = title;
  }

  public static List<Notification> getShown() {
    return List.copyOf(ourShown);
  }

  public String getGroupId() { return myGroupId; }

  public String getTitle() { return myTitle; }

  public Notification setTitle(String title) {
    myTitle = title;
    return this;
  }

  public String getContent() { return myContent; }

  public Notification setContent(String content) {
    myContent = content;
    return this;
  }

  public NotificationType getType() { return myType; }

  public Notification setListener(NotificationListener listener) {
    myListener = listener;
    return this;
  }

  public NotificationListener getListener() { return myListener; }

  public void notify(Project project) {
    ourShown.add(this);
    String text = "[" + myType + "] " + (myTitle.isEmpty() ? "" : myTitle + ": ") + myContent;
    Logger.getInstance(Notification.class).info("Notification " + myGroupId + ": " + text);
    HostConsole.getOutput().println(text);
  }

  /** Follows the link with [href] in this notification, as a click on it would. */
  public void followLink(String href) {
    if (myListener != null) myListener.hyperlinkUpdate(this, new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null, href));
  }

  public void expire() {
    myExpired = true;
    ourShown.remove(this);
  }

  public boolean isExpired() { return myExpired; }

  public Notification addAction(com.intellij.openapi.actionSystem.AnAction action) {
    myActions.add(action);
    return this;
  }

  public List<com.intellij.openapi.actionSystem.AnAction> getActions() { return List.copyOf(myActions); }

  private boolean myImportant;

  /** An important notification stays in the balloon until it is closed. */
  public Notification setImportant(boolean important) {
    myImportant = important;
    return this;
  }

  public boolean isImportant() { return myImportant; }
}
