// Stand-in for the host platform's NotificationListener: told when a link in a notification is followed.
package com.intellij.notification;

import javax.swing.event.HyperlinkEvent;

public interface NotificationListener {
  void hyperlinkUpdate(Notification notification, HyperlinkEvent event);

  /** Opens a followed link in the browser, and expires the notification when asked to. */
  class UrlOpeningListener implements NotificationListener {
    private final boolean myExpireNotification;

    public UrlOpeningListener(boolean expireNotification) {
      myExpireNotification = expireNotification;
    }

    @Override
    public void hyperlinkUpdate(Notification notification, HyperlinkEvent event) {
      com.intellij.ide.BrowserUtil.browse(event.getURL() != null ? event.getURL().toString() : event.getDescription());
      if (myExpireNotification) notification.expire();
    }
  }
}
