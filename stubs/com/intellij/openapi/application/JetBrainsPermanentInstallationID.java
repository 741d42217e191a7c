// Stand-in for the host platform's permanent installation id: a random id kept in the config folder.
package com.intellij.openapi.application;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public final class JetBrainsPermanentInstallationID {
  public static synchronized String get() {
    Path file = Path.of(PathManager.getConfigPath(), "installation-id");
    try {
      if (Files.exists(file)) return Files.readString(file).trim();
      String id = UUID.randomUUID().toString();
      Files.createDirectories(file.getParent());
      Files.writeString(file, id);
      return id;
    }
    catch (IOException e) {
      return UUID.randomUUID().toString();
    }
  }
}
