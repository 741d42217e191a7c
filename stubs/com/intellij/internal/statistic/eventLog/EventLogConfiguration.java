// Stand-in for the host platform's usage-statistics configuration: a salt kept in the config folder and a session id.
package com.intellij.internal.statistic.eventLog;

import com.intellij.openapi.application.PathManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.UUID;

public final class EventLogConfiguration {
  private static final String SESSION_ID = UUID.randomUUID().toString().substring(0, 12);

  public static byte[] getOrGenerateSaltFromPrefs(String recorderId) {
    Path file = Path.of(PathManager.getConfigPath(), "statistics-salt-" + recorderId);
    try {
      if (Files.exists(file)) return Files.readAllBytes(file);
      byte[] salt = new byte[32];
      new SecureRandom().nextBytes(salt);
      Files.createDirectories(file.getParent());
      Files.write(file, salt);
      return salt;
    }
    catch (IOException e) {
      return new byte[32];
    }
  }

  public static String getDefaultSessionId() {
    return SESSION_ID;
  }
}
