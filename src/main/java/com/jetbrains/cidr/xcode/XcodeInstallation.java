/*
 * Models one Xcode installation rooted at its Developer directory and derives from it app-bundle
 * paths, version data and user settings. The canonicalised base file is the only state used by
 * `equals`, `hashCode` and `toString`. Everything else is computed once on first use through
 * atomic lazy values, so plist files are read from disk at most once per instance. The version
 * comes from `CFBundleShortVersionString` in `Info.plist`, the build number from `version.plist`,
 * and the settings from a plist named after the bundle ID. A missing or unreadable plist becomes
 * an empty `Plist`, so the getters fall back to their defaults.
 */
package com.jetbrains.cidr.xcode;

import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileFilters;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.system.OS;
import com.jetbrains.cidr.OCCorePathManager;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XcodeInstallation {
  @NotNull private final File myBaseFile;

  private final AtomicNotNullLazyValue<File> myAppFileCache;
  private final AtomicNotNullLazyValue<ToolVersion> myVersionCache;
  private final AtomicNotNullLazyValue<Plist> mySettingsCache;
  private final AtomicNotNullLazyValue<Plist> myPlistCache;
  private final AtomicNotNullLazyValue<Plist> myVersionPlistCache;

  public XcodeInstallation(@NotNull File baseFile) {
    // These lambdas run only on first access, after the constructor has assigned `myBaseFile`, so
    // calling `getBaseFile()` here is fine even though the field is set last.
    myAppFileCache = AtomicNotNullLazyValue.createValue(() -> discoverApplicationFile(getBaseFile()));

    myVersionCache = AtomicNotNullLazyValue.createValue(() -> {
      // For example, "15.2" splits into ["15","2"] and gives `ToolVersion("15.2", 15, 2, 0)`;
      // "unknown" gives a major of 0 and so an unknown version.
      String v = getVersionString();
      List<String> vParts = StringUtil.split(v, ".");

      int major = parseVersionPart(vParts, 0);
      int minor = parseVersionPart(vParts, 1);
      int patchlevel = parseVersionPart(vParts, 2);

      // A major of 0 (unparsable or missing) marks the version unknown, which makes
      // `isInstalled()` false.
      if (major == 0) {
        return ToolVersion.createUnknown(v);
      }
      return new ToolVersion(v, major, minor, patchlevel);
    });

    // Resolving the bundle ID reads `Info.plist` through `myPlistCache` first.
    mySettingsCache = AtomicNotNullLazyValue.createValue(() -> doReadPlist(OCCorePathManager.getUserPreferencesDirSubFile(getBundleID() + ".plist")));

    myPlistCache = AtomicNotNullLazyValue.createValue(() -> doReadPlist(getApplicationContentsSubFile("Info.plist")));

    myVersionPlistCache = AtomicNotNullLazyValue.createValue(() -> {
      // Prefers `Developer/Library/version.plist` and falls back to `Contents/version.plist`
      // inside the app bundle.
      File versionPlistFile = getSubFile("Library/version.plist");
      if (!versionPlistFile.exists()) {
        versionPlistFile = getApplicationContentsSubFile("version.plist");
      }
      return doReadPlist(versionPlistFile);
    });

    // Only a warning is logged; an app folder is still accepted as the base.
    if (!baseFile.getName().equals("Developer")) {
      XCLog.LOG.warn("Specify Developer dir, not Xcode app dir: " + baseFile.getPath());
    }

    // If canonicalisation throws, the path is kept as given, so equality then compares the raw
    // path.
    myBaseFile = canonicalSafe(baseFile);
  }

  @NotNull
  private static File canonicalSafe(@NotNull File file) {
    try {
      return file.getCanonicalFile();
    }
    catch (IOException e) {
      XCLog.LOG.warn(e);
      return file;
    }
  }

  public boolean isValid() {
    // `isSupportedVersion()` returns null for a supported version, so null here means valid.
    return isInstalled() && isSupportedVersion() == null;
  }

  public boolean isInstalled() {
    // Requires a parsable major version and a `CFBundleName` of exactly "Xcode".
    return !getVersion().isUnknown() && "Xcode".equals(getBundleName());
  }

  /**
   * @return null, if supported.
   */
  @Nullable
  public HtmlBuilder isSupportedVersion() {
    return XcodeVersionUtil.isSupportedVersion(OS.CURRENT.parsedVersion(), getVersion());
  }

  @NotNull
  @NlsSafe
  public String getBasePath() {
    return getBaseFile().getPath();
  }

  /**
   * Xcode developer folder e.g. /Applications/Xcode.app/Contents/Developer
   */
  @NotNull
  public File getBaseFile() {
    return myBaseFile;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final XcodeInstallation that = (XcodeInstallation)o;
    // Identity is the base folder only; the lazy caches play no part.
    final boolean result = FileUtil.filesEqual(myBaseFile, that.myBaseFile);
    return result;
  }

  @Override
  public int hashCode() {
    return FileUtil.fileHashCode(myBaseFile);
  }

  @NotNull
  public File getSubFile(@Nullable @NonNls String relativePath) {
    return relativePath == null ? getBaseFile() : new File(getBaseFile(), relativePath);
  }

  @NotNull
  public String getSubFilePath(@Nullable @NonNls String relativePath) {
    return getSubFile(relativePath).getPath();
  }

  @NotNull
  public File getApplicationFile() {
    return myAppFileCache.getValue();
  }

  @NotNull
  public String getApplicationFilePath() {
    return getApplicationFile().getPath();
  }

  @NotNull
  public File getApplicationContentsSubFile(@Nullable @NonNls String relativePath) {
    File contentsDir = new File(getApplicationFile(), "Contents");
    return (relativePath != null) ? new File(contentsDir, relativePath) : contentsDir;
  }

  @NotNull
  public String getApplicationContentsSubFilePath(@Nullable @NonNls String relativePath) {
    return getApplicationContentsSubFile(relativePath).getPath();
  }

  @NotNull
  public File getApplicationsSubFile(@Nullable @NonNls String relativePath) {
    // Prefers `Contents/Applications` in the app bundle and falls back to `Applications` under the
    // Developer folder.
    File applicationsDir = getApplicationContentsSubFile("Applications");
    if (!applicationsDir.exists()) {
      applicationsDir = getSubFile("Applications");
    }
    return (relativePath != null) ? new File(applicationsDir, relativePath) : applicationsDir;
  }

  @NotNull
  public String getApplicationsSubFilePath(@Nullable @NonNls String relativePath) {
    return getApplicationsSubFile(relativePath).getPath();
  }

  @NotNull
  public List<File> getXcodeFrameworksFolders() {
    return Arrays.asList(
      getApplicationContentsSubFile("Frameworks"),
      getApplicationContentsSubFile("OtherFrameworks"),
      getApplicationContentsSubFile("SharedFrameworks"),
      getSubFile("/Library/PrivateFrameworks")
    );
  }

  @NotNull
  public List<File> getXcodePluginsFolders() {
    List<File> list = new ArrayList<>();

    // Plug-ins folder inside the XCBBuildService bundle.
    list.add(getApplicationContentsSubFile(
      "SharedFrameworks/XCBuild.framework/Versions/A/PlugIns/XCBBuildService.bundle/Contents/PlugIns"));

    list.add(getSubFile("Library/Xcode/Plug-Ins"));
    list.add(getApplicationContentsSubFile("PlugIns"));

    // `listFiles` is null when `Platforms` is missing; each `iPhoneOS.platform`, for example, adds
    // `iPhoneOS.platform/Developer/Library/Xcode/PrivatePlugIns`.
    File[] platforms = getSubFile("Platforms").listFiles(FileFilters.withExtension("platform"));
    if (platforms != null) {
      for (File platform : platforms) {
        list.add(new File(platform, "Developer/Library/Xcode/PrivatePlugIns"));
      }
    }

    return list;
  }

  @Nullable
  public String getBundleName() {
    return getXcodeAppPlist().getString("CFBundleName");
  }

  @NotNull
  public String getVersionString() {
    return getXcodeAppPlist().getString("CFBundleShortVersionString", "unknown");
  }

  @NotNull
  public String getBuildVersionString() {
    return myVersionPlistCache.getValue().getString("ProductBuildVersion", "unknown");
  }

  @NotNull
  @NlsSafe
  public String getDisplayVersion() {
    // With both plists missing this yields "unknown (unknown)".
    return getVersionString() + " (" + getBuildVersionString() + ")";
  }

  @NotNull
  public ToolVersion getVersion() {
    return myVersionCache.getValue();
  }

  private static int parseVersionPart(List<String> parts, int index) {
    // A missing part counts as 0, so "15" gives minor 0 and patch level 0.
    if (index > parts.size() - 1) {
      return 0;
    }

    try {
      return Integer.parseInt(parts.get(index));
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }

  @NotNull
  public String getBundleID() {
    // Falls back to "com.apple.Xcode" when `Info.plist` is missing or lacks the key, so the
    // settings file name is always defined.
    return getXcodeAppPlist().getString("CFBundleIdentifier", "com.apple.Xcode");
  }

  @NotNull
  public Plist getSettings() {
    return mySettingsCache.getValue();
  }

  @NotNull
  private Plist getXcodeAppPlist() {
    return myPlistCache.getValue();
  }

  @NotNull
  public Dictionary getBuildSettings() {
    // A missing settings file or key yields `EMPTY_DICTIONARY` rather than null.
    return getSettings().getDictionary(getBuildSettingsKey(), Dictionary.EMPTY_DICTIONARY);
  }

  @NonNls
  public @NotNull String getBuildSettingsKey() {
    return getVersion().versionNumber.is(3) ? "PBXApplicationwideBuildSettings" : "IDEApplicationwideBuildSettings";
  }

  @NotNull
  private static Plist doReadPlist(@NotNull File file) {
    Plist plist = null;
    if (file.exists()) {
      // A null from the reader and a missing file both end as an empty `Plist`.
      plist = PlistDriver.readAnyFormatSafe(file);
    }
    return plist != null ? plist : new Plist();
  }

  @NotNull
  private static File discoverApplicationFile(@NotNull File xcodeBase) {
    // For example, `/Applications/Xcode.app/Contents/Developer` gives `/Applications/Xcode.app` by
    // going up two levels; any other base is assumed to hold `Applications/Xcode.app` beneath it.
    if (FileUtil.toCanonicalPath(xcodeBase.getPath()).endsWith(".app/Contents/Developer")) {
      return xcodeBase.getParentFile().getParentFile();
    }
    return new File(xcodeBase, "/Applications/Xcode.app");
  }

  @Override
  @NonNls
  public String toString() {
    return "Xcode@" + myBaseFile;
  }
}
