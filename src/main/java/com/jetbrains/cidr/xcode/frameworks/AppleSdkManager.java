/*
 * Discovers the platforms, SDKs and build systems of one Xcode installation during construction
 * and then answers lookups over those frozen lists. The constructor reads the *.platform bundles
 * under the Platforms folder and sorts them. It then reads *.sdk bundles from each platform's SDK
 * root, and reads BuildSystem specs from xcspec files of the found platform domains plus legacy
 * resource folders. Lookups scan the sorted lists linearly, so the first match in sort order wins.
 * Build-system queries go through an anonymous provider over the loaded list, and built-in build
 * settings are computed last because they need the default macOS SDK.
 */
package com.jetbrains.cidr.xcode.frameworks;

import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.NullableFunction;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.system.OS;
import com.jetbrains.apple.sdk.AppleSdkManagerBase;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.XcodeBase;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.AppleBuildSystem;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.AppleBuildSystemProvider;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.AppleBuildSystemProviderImpl;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingValuesProvider;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;
import com.jetbrains.cidr.xcode.xcspec.XCSpecFile;
import com.jetbrains.cidr.xcode.xcspec.XcodeExtensionsManager;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

public final class AppleSdkManager extends AppleSdkManagerBase implements AppleBuildSystemProvider, BuildSettingValuesProvider {

  /**
   * Casts the shared base singleton, so this throws ClassCastException if the registered
   * AppleSdkManagerBase instance is some other subclass.
   */
  public static @NotNull AppleSdkManager getInstance() {
    return (AppleSdkManager) AppleSdkManagerBase.getInstance();
  }

  /**
   * Matches bundle names whose extension contains "plugin", such as "Foo.xcplugin", but rejects an
   * extension that is exactly "ideplugin". Those bundles are handled separately in
   * addResourceFolders.
   */
  private static final Pattern PLUGIN_PATTERN = Pattern.compile(".+\\.(?!ideplugin\\b)\\w*plugin\\w*");

  /**
   * Sorted by the natural order of ApplePlatform and unmodifiable after construction; every
   * platform lookup returns the first match in this order.
   */
  private final @NotNull List<ApplePlatform> mySortedPlatforms;
  /**
   * SDKs from all platforms, deduplicated by real root path, sorted and unmodifiable.
   */
  private final @NotNull List<AppleSdk> mySortedSdks;
  /**
   * Subset of mySortedSdks chosen by filterSwiftPackageSdks, computed once in the constructor.
   */
  private final @NotNull List<AppleSdk> mySwiftPackageSdks;

  private final @NotNull List<AppleBuildSystem> myBuildSystems;
  private final @NotNull AppleBuildSystemProvider myBuildSystemProvider;

  /**
   * Built once from the current OS version and Xcode paths; getDeclaredBuildSettingValues returns
   * this same instance.
   */
  private final @NotNull Dictionary myBuiltInBuildSettings;

  /**
   * The order of steps matters. SDK roots and build-system domains come from the platforms, so
   * platforms are read first. createBuiltInBuildSettings calls getDefaultSdk, which reads
   * mySortedSdks, so it must run after that field is assigned.
   */
  public AppleSdkManager() {
    final XcodeBase base = XcodeBase.getInstance();
    final XcodeExtensionsManager xspecManager = XcodeExtensionsManager.getInstance();

    XCLog.LOG.info("Configuring SDKs for Xcode located in " + base.getBaseFile());

    final ArrayList<ApplePlatform> platforms = new ArrayList<>();
    final ArrayList<AppleSdk> sdks = new ArrayList<>();
    final ArrayList<AppleBuildSystem> buildSystems = new ArrayList<>();

    final Path platformsRoot = Path.of(base.getSubFilePath("Platforms"));
    readPlatforms(platformsRoot, platforms);

    ContainerUtil.sort(platforms);
    platforms.trimToSize();
    mySortedPlatforms = Collections.unmodifiableList(platforms);

    // One list is shared across platforms so readSdksFrom can skip an SDK root already added
    // through another platform.
    for (ApplePlatform platform : platforms) {
      final Path sdksRoot = platform.getSdksRoot();
      readSdksFrom(sdksRoot, sdks);
    }
    // The set collapses platforms that share a type into one domain, so each domain's spec files
    // are requested once.
    readBuildSystems(
      ContainerUtil.map2Set(platforms, p -> p.getType().getPlatformName()),
      buildSystems,
      xspecManager
    );

    ContainerUtil.sort(sdks);
    sdks.trimToSize();
    mySortedSdks = Collections.unmodifiableList(sdks);
    mySwiftPackageSdks = filterSwiftPackageSdks(mySortedSdks);

    buildSystems.trimToSize();
    myBuildSystems = Collections.unmodifiableList(buildSystems);
    // Provider whose lookups run over the list loaded here; its domain "default" is also what the
    // one-argument findBuildSystem searches.
    myBuildSystemProvider = new AppleBuildSystemProviderImpl(null) {

      @Override
      public @NotNull List<AppleBuildSystem> getBuildSystems() {
        return AppleSdkManager.this.myBuildSystems;
      }

      @Override
      public @NotNull String getDomain() {
        return "default";
      }
    };

    myBuiltInBuildSettings = createBuiltInBuildSettings();
  }

  /**
   * A missing Platforms folder makes newDirectoryStream throw, which is logged as a warning and
   * leaves the list empty. A bundle without Info.plist is skipped silently, and one with an
   * invalid spec is logged and skipped.
   */
  private void readPlatforms(final @NotNull Path dir, @NotNull List<? super ApplePlatform> list) {
    try (DirectoryStream<Path> platformsFiles = Files.newDirectoryStream(dir, "*.platform")) {
      for (Path file : platformsFiles) {
        try {
          final Plist infoPlist = readPlist(file.resolve("Info.plist"));
          if (infoPlist == null) continue;
          final ApplePlatform platform = new ApplePlatform(file, infoPlist, this);
          list.add(platform);
          XCLog.LOG.info("Platform configured: '" + platform + "'");
        }
        catch (InvalidSpecException e) {
          XCLog.LOG.info("invalid platform: " + file, e);
        }
      }
    }
    catch (IOException e) {
      XCLog.LOG.warn(e);
    }
  }

  private void readSdksFrom(final @NotNull Path dir, @NotNull List<AppleSdk> list) {
    try (DirectoryStream<Path> sdksFiles = Files.newDirectoryStream(dir, "*.sdk")) {
      for (Path file : sdksFiles) {
        try {
          // Resolving symlinks lets an alias of an SDK bundle collapse onto the bundle it points
          // to. If resolution fails, the unresolved path is kept and compared as is.
          file = file.toRealPath();
        }
        catch (IOException e) {
          XCLog.LOG.warn(e);
        }
        // The first bundle seen for a root wins; later ones resolving to the same real path are
        // dropped.
        final AppleSdk existingSdk = findSdkForRoot(file, list);
        if (existingSdk != null) continue;
        try {
          final Plist plist = readPlist(file.resolve("SDKSettings.plist"));
          if (plist == null) continue;
          final AppleSdk sdk = AppleSdk.createFromSpec(file, plist, this);
          list.add(sdk);
          XCLog.LOG.info("SDK configured: '" + sdk + "' for platform: '" + sdk.getPlatform() + "'");
        }
        catch (InvalidSpecException e) {
          XCLog.LOG.info("invalid sdk: " + file, e);
        }
      }
    }
    catch (IOException e) {
      XCLog.LOG.warn(e);
    }
  }

  private void readBuildSystems(
    final @NotNull Set<String> platformDomains,
    final @NotNull List<? super AppleBuildSystem> list,
    final @NotNull XcodeExtensionsManager xspecManager
  ) {
    // Supplies the choice list only for MACOSX_DEPLOYMENT_TARGET and returns null for any other
    // setting or when no macOS SDK exists. With a first macOS SDK of version "10.9" it yields "",
    // 10.6, 10.7, 10.8, 10.9. For "11.0" the loop runs to 10.14 without a match and without an
    // error. For "10.15" it also stops at 10.14 but logs an error.
    final NullableFunction<String, List<Object>> versionsFun = stub -> {
      if ("MACOSX_DEPLOYMENT_TARGET".equals(stub)) {
        final AppleSdk sdk = ContainerUtil.getFirstItem(findSdksForPlatform(ApplePlatform.Type.MACOS));
        if (sdk == null) return null;
        final String macOsVersion = sdk.getVersionString();

        ArrayList<Object> list1 = new ArrayList<>();
        list1.add("");
        // noinspection MagicConstant
        for (int i = 6; i < 15; i++) {
          String osXVersion = "10." + i;
          list1.add(osXVersion);
          if (macOsVersion.equals(osXVersion)) break;
          if (i == 14 && macOsVersion.startsWith("10.")) {
            XCLog.LOG.error("Unexpected OS X version: " + macOsVersion);
          }
        }

        list1.trimToSize();
        return list1;
      }
      return null;
    };

    // Collecting into a set drops spec files that are equal under equals but were returned for
    // several domains.
    final Collection<XCSpecFile> xcSpecFiles = platformDomains.stream()
      .flatMap(domain -> xspecManager.getXCSpecFileList(domain).stream())
      .collect(Collectors.toSet());

    for (XCSpecFile xSpecFile : xcSpecFiles) {
      XCLog.LOG.debug("Processing xcspec file from XCSpecProvider: " + xSpecFile);
      // Each BuildSystem entry in the file becomes one AppleBuildSystem tagged with the domain of
      // the spec file that declared it.
      final List<AppleBuildSystem> buildSystems = SpecListHelper.readSpecs(
        xSpecFile.getPath(), "BuildSystem",
        plist -> new AppleBuildSystem(xSpecFile.getPath(), plist, this, versionsFun, xSpecFile.getDomain()));
      list.addAll(buildSystems);
    }

    // Legacy folder scan; its build systems all get the "default" domain, and only files ending in
    // .xcspec (any case) are read.
    for (Path specsFolder : getSpecsFolders()) {
      try (DirectoryStream<Path> specsFiles = Files.newDirectoryStream(specsFolder)) {
        for (Path file : specsFiles) {
          if (!StringUtil.endsWithIgnoreCase(file.getFileName().toString(), ".xcspec")) continue;
          final List<AppleBuildSystem> buildSystems = SpecListHelper.readSpecs(
            file, "BuildSystem",
            plist -> new AppleBuildSystem(file, plist, this, versionsFun, "default"));
          list.addAll(buildSystems);
        }
      }
      catch (IOException e) {
        XCLog.LOG.warn(e);
      }
    }
  }

  @Deprecated
  static @NotNull List<Path> getSpecsFolders() {
    final XcodeBase base = XcodeBase.getInstance();
    // From Xcode 13.3 on, no legacy folders are returned, so build systems come only from the
    // xcspec provider.
    if (base.getVersion().isOrGreaterThan(13, 3)) {
      return Collections.emptyList();
    }

    final ArrayList<Path> result = new ArrayList<>();

    final Path baseFile = base.getBaseFile().toPath();
    addResourceFolders(baseFile, result);

    final Path baseApp = base.getApplicationContentsSubFile(null).toPath();
    addResourceFolders(baseApp, result);

    final Path library = base.getSubFile("Library").toPath();
    addResourceFolders(library, result);

    final Path libraryApp = base.getSubFile("Library/Xcode").toPath();
    addResourceFolders(libraryApp, result);

    return result;
  }

  /**
   * Scans two levels below basePath, skipping an OtherFrameworks child. For a path like
   * basePath/PlugIns/Foo.xcplugin it adds .../Foo.xcplugin/Contents/Resources, and for X.framework
   * it adds X.framework/Resources. Paths are added without checking that they exist. An unreadable
   * or non-directory entry at any level is logged and the scan continues.
   */
  private static void addResourceFolders(final Path basePath, @NotNull List<? super Path> result) {
    try (DirectoryStream<Path> folders = Files.newDirectoryStream(basePath)) {
      for (Path file : folders) {
        if ("OtherFrameworks".equals(file.getFileName().toString())) continue;
        try (DirectoryStream<Path> children = Files.newDirectoryStream(file)) {
          for (Path child : children) {
            final String name = child.getFileName().toString();
            if (name.endsWith(".framework")) {
              result.add(child.resolve("Resources"));
            }
            else if (PLUGIN_PATTERN.matcher(name).matches()) {
              result.add(child.resolve("Contents/Resources"));
            }
            // An .ideplugin bundle gets no Contents/Resources entry itself; instead, each
            // framework inside its Contents/Frameworks contributes its Resources folder.
            if (name.endsWith(".ideplugin")) {
              try (DirectoryStream<Path> ideplugins = Files.newDirectoryStream(child.resolve("Contents/Frameworks"))) {
                for (Path ideplugin : ideplugins) {
                  if (ideplugin.getFileName().toString().endsWith(".framework")) {
                    result.add(ideplugin.resolve("Resources"));
                  }
                }
              }
              catch (IOException e) {
                XCLog.LOG.warn(e);
              }
            }
          }
        }
        catch (IOException e) {
          XCLog.LOG.warn(e);
        }
      }
    }
    catch (IOException e) {
      XCLog.LOG.warn(e);
    }
  }

  private static @Nullable Plist readPlist(final Path file) {
    // Returns null for a missing file or a directory, which callers treat as "skip this bundle".
    if (!Files.exists(file) || Files.isDirectory(file)) return null;
    return PlistDriver.readAnyFormatSafe(file.toFile());
  }

  /**
   * Several values are stored as $(NAME) references to other keys, such as DEVELOPER_DIR pointing
   * at SYSTEM_DEVELOPER_DIR, rather than being resolved here.
   */
  private Dictionary createBuiltInBuildSettings() {
    final Dictionary result = new Dictionary();

    result.setAttribute("MAC_OS_X_VERSION_ACTUAL", getMacOSVersionCode());
    result.setAttribute("MAC_OS_X_VERSION_MAJOR", getMacOSMajorVersionCode());
    result.setAttribute("MAC_OS_X_VERSION_MINOR", getMacOSMinorVersionCode());
    result.setAttribute("HOME", "~");

    addBuildSettingPath(result, "SYSTEM_APPS_DIR", "/Applications");
    addBuildSettingPath(result, "SYSTEM_ADMIN_APPS_DIR", "/Applications/Utilities");
    addBuildSettingPath(result, "SYSTEM_DEMOS_DIR", "/Applications/Extras");

    addBuildSettingPath(result, "SYSTEM_DEVELOPER_DIR", XcodeBase.getInstance().getBasePath());
    addBuildSettingPath(result, "DEVELOPER_DIR", "$(SYSTEM_DEVELOPER_DIR)");
    addBuildSettingPath(result, "SYSTEM_DEVELOPER_APPS_DIR", XcodeBase.getInstance().getApplicationsSubFilePath(null));
    addBuildSettingPath(result, "SYSTEM_DEVELOPER_JAVA_TOOLS_DIR", "$(SYSTEM_DEVELOPER_APPS_DIR)/Java Tools");
    addBuildSettingPath(result, "SYSTEM_DEVELOPER_PERFORMANCE_TOOLS_DIR", "$(SYSTEM_DEVELOPER_APPS_DIR)/Performance Tools");
    addBuildSettingPath(result, "SYSTEM_DEVELOPER_GRAPHICS_TOOLS_DIR", "$(SYSTEM_DEVELOPER_APPS_DIR)/Graphics Tools");
    addBuildSettingPath(result, "SYSTEM_DEVELOPER_UTILITIES_DIR", "$(SYSTEM_DEVELOPER_APPS_DIR)/Utilities");
    addBuildSettingPath(result, "SYSTEM_DEVELOPER_DEMOS_DIR", "$(SYSTEM_DEVELOPER_APPS_DIR)/Utilities/Built Examples");
    addBuildSettingPath(result, "SYSTEM_DEVELOPER_DOC_DIR", "$(SYSTEM_DEVELOPER_DIR)/ADC Reference Library");
    addBuildSettingPath(result, "SYSTEM_DEVELOPER_TOOLS_DOC_DIR", "$(SYSTEM_DEVELOPER_DIR)/ADC Reference Library/documentation/DeveloperTools");
    addBuildSettingPath(result, "SYSTEM_DEVELOPER_RELEASENOTES_DIR", "$(SYSTEM_DEVELOPER_DIR)/ADC Reference Library/releasenotes");
    addBuildSettingPath(result, "SYSTEM_DEVELOPER_TOOLS_RELEASENOTES_DIR", "$(SYSTEM_DEVELOPER_DIR)/ADC Reference Library/releasenotes/DeveloperTools");

    addBuildSettingPath(result, "SYSTEM_LIBRARY_DIR", "/System/Library");
    addBuildSettingPath(result, "SYSTEM_CORE_SERVICES_DIR", "/System/Library/CoreServices");
    addBuildSettingPath(result, "SYSTEM_DOCUMENTATION_DIR", "/Library/Documentation");

    addBuildSettingPath(result, "LOCAL_ADMIN_APPS_DIR", "/Applications/Utilities");
    addBuildSettingPath(result, "LOCAL_APPS_DIR", "/Applications");
    addBuildSettingPath(result, "LOCAL_DEVELOPER_DIR", "/Library/Developer");
    addBuildSettingPath(result, "LOCAL_LIBRARY_DIR", "/Library");
    addBuildSettingPath(result, "USER_APPS_DIR", "$(HOME)/Applications");
    addBuildSettingPath(result, "USER_LIBRARY_DIR", "$(HOME)/Library");

    addBuildSettingPath(result, "MAN_PAGE_DIRECTORIES", "/usr/share/man");

    AppleSdk defaultSdk = getDefaultSdk();
    // Uses the parent folder of the default SDK root, so .../SDKs/MacOSX.sdk gives .../SDKs. With
    // no macOS SDK it falls back to a reference under SYSTEM_DEVELOPER_DIR.
    addBuildSettingPath(result, "DEVELOPER_SDK_DIR", defaultSdk != null ? defaultSdk.getRoot().getParent().toString() : "$(SYSTEM_DEVELOPER_DIR)/SDKs");

    addBuildSettingPath(result, "CONFIGURATION_BUILD_DIR", "$(BUILD_DIR)/$(CONFIGURATION)$(EFFECTIVE_PLATFORM_NAME)");
    addBuildSettingPath(result, "CONFIGURATION_TEMP_DIR", "$(PROJECT_TEMP_DIR)/$(CONFIGURATION)$(EFFECTIVE_PLATFORM_NAME)");
    return result;
  }

  private static void addBuildSettingPath(final Dictionary dict, @NonNls final @NotNull String key, @NonNls final @NotNull String value) {
    // After trimming, only values containing a space character are quoted, with inner quotes
    // escaped. For example, "$(SYSTEM_DEVELOPER_APPS_DIR)/Java Tools" is stored wrapped in double
    // quotes, while "/Applications" is stored bare.
    final String actualValue = value.trim();
    dict.setAttribute(key, actualValue.contains(" ")
                      ? "\"" + StringUtil.escapeQuotes(actualValue) + "\""
                           : actualValue);
  }

  // ===============
  // == Platforms ==
  // ===============

  public @NotNull List<ApplePlatform> getPlatforms() {
    return mySortedPlatforms;
  }

  /**
   * The name is matched exactly and case-sensitively; a null name returns null without scanning.
   */
  public @Nullable ApplePlatform findPlatformByName(final @Nullable String platformName) {
    if (platformName == null) return null;
    for (ApplePlatform platform : mySortedPlatforms) {
      if (platform.getName().equals(platformName)) {
        return platform;
      }
    }
    return null;
  }

  public @Nullable ApplePlatform findPlatformByType(final @Nullable ApplePlatform.Type type) {
    if (type == null) return null;
    for (ApplePlatform platform : mySortedPlatforms) {
      if (platform.getType() == type) {
        return platform;
      }
    }
    return null;
  }

  /**
   * getPlatformTypeBySettingValue never returns null and falls back to macOS, so a null or
   * unrecognized value looks up the macOS platform rather than returning null at once.
   */
  public @Nullable ApplePlatform findPlatformBySettingValue(final @Nullable String settingValue) {
    return findPlatformByType(getPlatformTypeBySettingValue(settingValue));
  }

  /**
   * Unlike findPlatformByName, the identifier is compared ignoring case.
   */
  public @Nullable ApplePlatform findPlatformByID(final @NotNull String identifier) {
    for (ApplePlatform platform : mySortedPlatforms) {
      if (identifier.equalsIgnoreCase(platform.getIdentifier())) {
        return platform;
      }
    }
    return null;
  }

  /**
   * Matches by prefix, so a value that begins with a type's platform name and continues with more
   * text, such as a version, still maps to that type; the first type in declaration order whose
   * name is a prefix wins. Null or unmatched values yield MACOS.
   */
  public static @NotNull ApplePlatform.Type getPlatformTypeBySettingValue(final @Nullable String value) {
    if (value != null) {
      // order of iteration is important
      for (ApplePlatform.Type type : ApplePlatform.Type.values()) {
        if (value.startsWith(type.getPlatformName())) return type;
      }
    }
    return ApplePlatform.Type.MACOS;
  }

  // ==========
  // == SDKs ==
  // ==========

  public @NotNull List<AppleSdk> getSdks() {
    return mySortedSdks;
  }

  @Override
  public @NotNull List<AppleSdk> getSwiftSdks() {
    return mySwiftPackageSdks;
  }

  /**
   * Drops the driverkit and xros families and keeps iOS and tv SDKs. Each macOS SDK is kept with
   * its Catalyst variant, if any, placed right after it. SDKs of any other platform are left out,
   * and the sorted input order is otherwise preserved.
   */
  private static @NotNull List<AppleSdk> filterSwiftPackageSdks(final @NotNull List<AppleSdk> sdks) {
    final List<AppleSdk> result = new ArrayList<>();
    for (AppleSdk sdk : sdks) {
      final ApplePlatform platform = sdk.getPlatform();
      if (platform.getFamilyIdentifier().equals("driverkit") ||
          platform.getFamilyIdentifier().equals("xros")) continue;
      if (platform.isIOS() || platform.isTv()) {
        result.add(sdk);
      }
      else if (platform.isMacOS()) {
        result.add(sdk);
        final AppleSdk simulatorSdk = sdk.getCatalystVariant();
        if (simulatorSdk != null) result.add(simulatorSdk);
      }
    }
    return result;
  }

  @Override
  public @Nullable AppleSdk getHostSwiftSdk() {
    return getDefaultSdk();
  }

  public @Nullable AppleSdk getDefaultSdk() {
    // Picks the first macOS-type SDK in sort order whose name starts with "macosx", or null when
    // there is none.
    return ContainerUtil.find(findSdksForPlatform(ApplePlatform.Type.MACOS), sdk -> sdk.getName().startsWith("macosx"));
  }

  @Override
  public @Nullable AppleSdk findSdk(final @NotNull String name) {
    for (AppleSdk sdk : mySortedSdks) {
      if (name.equals(sdk.getName())) return sdk;
    }
    return null;
  }

  /**
   * Canonicalizes the root the same way readSdksFrom did, so a symlinked path still matches the
   * stored real root. If that fails, the path is compared unresolved.
   */
  public @Nullable AppleSdk findSdkByRootFile(@Nullable Path root) {
    try {
      root = root != null ? root.toRealPath() : null;
    }
    catch (IOException ignored) {
    }
    return findSdkForRoot(root, mySortedSdks);
  }

  private static @Nullable AppleSdk findSdkForRoot(final @Nullable Path root, final @NotNull List<AppleSdk> sdks) {
    if (root == null) return null;
    for (AppleSdk sdk : sdks) {
      if (root.equals(sdk.getRoot())) return sdk;
    }
    return null;
  }

  /**
   * Tries resolutions in a fixed order. A blank value gives the default SDK, then an exact SDK
   * name is tried, then a platform name gives that platform's first SDK, and last the value is
   * treated as a file path.
   */
  public @Nullable AppleSdk findSdkBySettingValue(final @Nullable String value) {
    if (StringUtil.isEmptyOrSpaces(value)) return getDefaultSdk();
    final AppleSdk sdkByName = findSdk(value);
    if (sdkByName != null) return sdkByName;
    final ApplePlatform platform = findPlatformByName(value);
    if (platform != null) return ContainerUtil.getFirstItem(platform.getSdks());
    return findSdkByPath(value);
  }

  @Override
  public @Nullable AppleSdk findSdkByPath(@Nullable String path) {
    if (path == null) return null;
    try {
      path = Path.of(path).toRealPath().toString();
    }
    catch (IOException ignored) {
    }
    for (AppleSdk sdk : mySortedSdks) {
      if (FileUtil.pathsEqual(sdk.getRoot().toString(), path)) {
        return sdk;
      }
    }
    return null;
  }

  @Override
  public @NotNull List<AppleSdk> findSdksForPlatformName(@NotNull String name) {
    return findSdksForPlatform(getPlatformTypeBySettingValue(name));
  }

  /**
   * Returns a new unmodifiable list in sorted SDK order, which is empty for a null type or when no
   * SDK has that type.
   */
  public @NotNull List<AppleSdk> findSdksForPlatform(final @Nullable ApplePlatform.Type type) {
    if (type == null) return Collections.emptyList();
    final List<AppleSdk> result = new SmartList<>();
    for (AppleSdk sdk : mySortedSdks) {
      if (type == sdk.getPlatformType()) result.add(sdk);
    }
    return Collections.unmodifiableList(result);
  }

  // ===========================
  // == Architecture Handling ==
  // ===========================

  public static @NotNull String getStandardNativeArchitectureId(final @Nullable ApplePlatform platform) {
    if (platform != null) {
      final AppleArchitecture standardNativeArchitecture = platform.getStandardNativeArchitecture();
      if (standardNativeArchitecture != null) {
        final List<String> architectures = standardNativeArchitecture.getRealArchitectures();
        if (architectures.contains(ArchitectureValue.HOST_ARCH.getId())) return ArchitectureValue.HOST_ARCH.getId();
        final String first = ContainerUtil.getFirstItem(architectures);
        if (first != null) return first;
      }
    }
    return getActualMacOSNativeArchitectureId();
  }

  public static @NonNls @NotNull String getActualMacOSNativeArchitectureId() {
    return ArchitectureValue.HOST_ARCH.getId();
  }

  // =========================
  // == IDE Utility Methods ==
  // =========================

  public @Nullable AppleBuildSystem findBuildSystem(final @Nullable AppleBuildSystem.Type type) {
    return myBuildSystemProvider.findBuildSystem(type, myBuildSystemProvider.getDomain());
  }

  @Override
  public @Nullable AppleBuildSystem findBuildSystem(final @Nullable AppleBuildSystem.Type type, final @Nullable String domain) {
    return myBuildSystemProvider.findBuildSystem(type, domain);
  }

  @Override
  public @Nullable AppleBuildSystem findBuildSystem(final @Nullable String id, final @Nullable String domain) {
    return myBuildSystemProvider.findBuildSystem(id, domain);
  }

  @Override
  public @Nullable AppleBuildSystem findBuildSystemByRef(final @Nullable String ref) {
    return myBuildSystemProvider.findBuildSystemByRef(ref);
  }

  @Override
  public @NotNull List<AppleBuildSystem> getBuildSystems() {
    return myBuildSystemProvider.getBuildSystems();
  }

  @Override
  public @Nullable String getDomain() {
    return myBuildSystemProvider.getDomain();
  }

  @Override
  public @NotNull Dictionary getDeclaredBuildSettingValues() {
    return myBuiltInBuildSettings;
  }

  public static @NotNull String getMacOSVersionCode() {
    // Uses the running OS version, so the value depends on the machine this runs on.
    return getMacOSVersionCode(OS.CURRENT.parsedVersion());
  }

  public static @NotNull String getMacOSMajorVersionCode() {
    return getMacOSMajorVersionCode(OS.CURRENT.parsedVersion());
  }

  public static @NotNull String getMacOSMinorVersionCode() {
    return getMacOSMinorVersionCode(OS.CURRENT.parsedVersion());
  }

  @VisibleForTesting
  public static @NotNull String getMacOSVersionCode(final @NotNull Version v) {
    // Two-digit major followed by one digit each for minor and bugfix. Version 14.2.1 gives
    // "1421", and 10.15.7 gives "1097" because minor 15 is clamped to 9.
    return String.format("%02d%d%d", v.major, clampToDigit(v.minor), clampToDigit(v.bugfix));
  }

  @VisibleForTesting
  public static @NotNull String getMacOSMajorVersionCode(final @NotNull Version v) {
    // Same layout as getMacOSVersionCode with the bugfix digit forced to 0, so 14.2.1 gives
    // "1420".
    return String.format("%02d%d%d", v.major, clampToDigit(v.minor), 0);
  }

  @VisibleForTesting
  public static @NotNull String getMacOSMinorVersionCode(final @NotNull Version v) {
    // Two digits each for minor and bugfix, without clamping, so 14.2.1 gives "0201" and 10.15.7
    // gives "1507".
    return String.format("%02d%02d", v.minor, v.bugfix);
  }

  /**
   * Caps values at 9 so a field fills one digit; smaller values pass through unchanged.
   */
  private static int clampToDigit(int value) {
    return Math.min(value, 9);
  }
}
