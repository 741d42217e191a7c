package com.jetbrains.cidr.xcode;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.OCCorePathManager;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.io.File;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Xcode installation chosen through the Xcode settings (an application service). Without an
 * application the installation comes from the xcode.base system property, as for {@link XcodeBase}.
 */
public class Xcode extends XcodeBase {
  @NonNls private static final String TOOLCHAINS_ENV = "TOOLCHAINS";

  public static @NotNull Xcode getInstance() {
    return ApplicationManager.getApplication().getService(Xcode.class);
  }

  @Override
  protected @NotNull XcodeInstallation createInstallation() {
    Application application = ApplicationManager.getApplication();
    XcodeSettingsBase settings = application == null ? null : application.getService(XcodeSettingsBase.class);
    return settings != null ? settings.chooseXcodeInstallation() : super.createInstallation();
  }

  public @NotNull String getVersionString() {
    return getInstallation().getVersionString();
  }

  public @NotNull ToolVersion getToolVersion() {
    return getVersion();
  }

  public @NotNull String getApplicationFilePath() {
    return getInstallation().getApplicationFilePath();
  }

  public @NotNull String getSimctlPath() {
    return getSubFilePath("usr/bin/simctl");
  }

  /**
   * The display name of the toolchain the TOOLCHAINS environment variable picks (by bundle
   * identifier or folder name), or null when none is picked. A picked toolchain that is not found
   * shows as its identifier.
   */
  public @Nullable String getToolchainDisplayName() {
    String id = System.getenv(TOOLCHAINS_ENV);
    if (StringUtil.isEmptyOrSpaces(id)) return null;
    for (File dir : new File[]{getSubFile("Toolchains"), OCCorePathManager.getUserLibrarySubFile("Developer/Toolchains")}) {
      File[] toolchains = dir.listFiles((d, name) -> name.endsWith(".xctoolchain"));
      if (toolchains == null) continue;
      for (File toolchain : toolchains) {
        Plist info = PlistDriver.readAnyFormatSafe(new File(toolchain, "Info.plist"));
        if (info == null) continue;
        if (id.equals(info.getString("CFBundleIdentifier")) || toolchain.getName().equals(id + ".xctoolchain")) {
          String displayName = info.getString("DisplayName");
          return displayName != null ? displayName : id;
        }
      }
    }
    return id;
  }

  /**
   * Opens the file in this Xcode application.
   */
  public void openFileInXcode(@NotNull String path) {
    try {
      new GeneralCommandLine("open", "-a", getApplicationFilePath(), path).createProcess();
    }
    catch (ExecutionException e) {
      XCLog.LOG.warn("Cannot open " + path + " in Xcode: " + e.getMessage());
    }
  }
}
