// Stand-in for the host platform's EnvironmentUtil: this process's environment.
package com.intellij.util;

import java.util.Map;

public final class EnvironmentUtil {
  public static Map<String, String> getEnvironmentMap() {
    return System.getenv();
  }

  public static String getValue(String name) {
    return System.getenv(name);
  }

  /** Appends a path to a search-path variable of the environment (':'-separated), setting it when absent. */
  public static void appendSearchPath(java.util.Map<String, String> environment, String name, String value) {
    String current = environment.get(name);
    environment.put(name, current == null || current.isEmpty() ? value : current + java.io.File.pathSeparator + value);
  }
}
