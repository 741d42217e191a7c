// Stand-in for the host platform's DeviceIdManager: a random id for this machine, kept in the config folder.
package com.intellij.internal.statistic;

import com.intellij.openapi.application.PathManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public final class DeviceIdManager {
  public static class InvalidDeviceIdTokenException extends Exception {
  }

  public interface DeviceIdToken {
  }

  public static String getOrGenerateId(DeviceIdToken token, String purpose) throws InvalidDeviceIdTokenException {
    if (token == null) throw new InvalidDeviceIdTokenException();
    Path file = Path.of(PathManager.getConfigPath(), "device-id-" + purpose);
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
