// Stand-in for the host platform's NotificationType.
package com.intellij.notification;

public enum NotificationType { INFORMATION, WARNING, ERROR, IDE_UPDATE }
