// Stand-in for the host platform's PathManager: the home, config, system and log folders.
// System properties idea.home.path, idea.config.path, idea.system.path and idea.log.path set them;
// by default the home is the working folder and the others lie under <home>/sandbox.
package com.intellij.openapi.application;

import java.io.File;
import java.nio.file.Path;

public final class PathManager {
  private PathManager() {
  }

  private static String prop(String name, String defaultValue) {
    String value = System.getProperty(name);
    return value == null || value.isBlank() ? defaultValue : value;
  }

  public static String getHomePath() { return new File(prop("idea.home.path", "")).getAbsolutePath(); }

  public static String getBinPath() { return getHomePath() + File.separator + "bin"; }

  public static File getBinFile(String name) { return new File(getBinPath(), name); }

  public static String getLibPath() { return getHomePath() + File.separator + "lib"; }

  public static String getConfigPath() { return prop("idea.config.path", getHomePath() + File.separator + "sandbox" + File.separator + "config"); }

  public static Path getConfigDir() { return Path.of(getConfigPath()); }

  public static String getSystemPath() { return prop("idea.system.path", getHomePath() + File.separator + "sandbox" + File.separator + "system"); }

  public static Path getSystemDir() { return Path.of(getSystemPath()); }

  public static String getLogPath() { return prop("idea.log.path", getSystemPath() + File.separator + "log"); }

  public static String getTempPath() { return getSystemPath() + File.separator + "tmp"; }

  public static String getPreInstalledPluginsPath() { return getHomePath() + File.separator + "plugins"; }

  public static String getPluginsPath() { return getConfigPath() + File.separator + "plugins"; }
}
