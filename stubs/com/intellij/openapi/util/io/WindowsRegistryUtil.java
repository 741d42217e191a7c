// Stand-in for the host platform's WindowsRegistryUtil: reads a value with the system's reg.exe; null off Windows.
package com.intellij.openapi.util.io;

import com.intellij.openapi.util.SystemInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class WindowsRegistryUtil {
  public static String readRegistryValue(String location, String key) {
    if (!SystemInfo.isWindows) return null;
    try {
      Process process = new ProcessBuilder("reg", "query", location, "/v", key).start();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        String line;
        while ((line = reader.readLine()) != null) {
          String[] parts = line.trim().split("\\s+", 3);
          if (parts.length == 3 && parts[0].equals(key)) return parts[2];
        }
      }
    }
    catch (Exception ignored) {
    }
    return null;
  }
}
