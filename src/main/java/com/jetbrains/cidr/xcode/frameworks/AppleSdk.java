/*
 * Models one Apple SDK found on disk, built from its property-list spec. createFromSpec reads
 * names, versions and DefaultProperties, adds product and build versions from the SDK's optional
 * SystemVersion.plist, and resolves the platform through the manager. It then creates one instance
 * per declared variant and returns the default one. All variants from one spec share a single
 * variant map, so any of them can reach its siblings. Instances answer platform queries, expose
 * merged build settings and search paths, walk framework and library files, and order themselves
 * by platform and then by version.
 */
package com.jetbrains.cidr.xcode.frameworks;

import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.StandardFileSystems;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.apple.sdk.AppleSdkBase;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.XcodeBase;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingValuesProvider;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsProvider;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AppleSdk extends AppleSdkBase implements BuildSettingValuesProvider {
  /**
   * Paths relative to the SDK root; DEFAULT_FRAMEWORK_PATHS serves both getAllFrameworkSearchPaths
   * and processFrameworkFiles, while DEVELOPER_FRAMEWORK_PATHS is resolved under Developer
   * directories instead of the root.
   */
  @NonNls public static final String[] DEFAULT_INCLUDE_PATHS = new String[]{"usr/include"};
  @NonNls public static final String[] DEFAULT_LIBRARIES_PATHS = new String[]{"usr/lib"};
  @NonNls public static final String[] DEFAULT_FRAMEWORK_PATHS = new String[]{"System/Library/Frameworks", "Library/Frameworks"};
  @NonNls public static final String[] DEVELOPER_FRAMEWORK_PATHS = new String[]{"Library/Frameworks"};

  @NonNls private static final String CATALYST_SDK_VARIANT = "iosmac";

  @NotNull private final Path myRoot;
  @NotNull private final String myCanonicalName;
  @NotNull @NlsSafe private final String myDisplayName;
  @NotNull private final String myVersionString;
  @NotNull private final String myFullVersion;
  @Nullable private final String myBuildVersion;
  @NotNull private final ApplePlatform myPlatform;

  /**
   * DefaultProperties merged with this variant's BuildSettings, plus SDK_NAME and, for Xcode 14
   * and newer, SWIFT_PLATFORM_TARGET_PREFIX.
   */
  @NotNull private final Dictionary myDeclaredBuildSettings;

  @Nullable @NlsSafe private final String myVariant;
  /**
   * The same map instance is handed to every variant built from one spec and is filled as each is
   * constructed, so lookups see all siblings only after createFromSpec returns.
   */
  @NotNull private final Map<String, AppleSdk> myVariantsMap;
  private final boolean myIsDefaultVariant;

  /**
   * Built from canonical name, variant and full version; a null variant concatenates as the text
   * "null", e.g. "macosx14.0:null:14.0".
   */
  private final String myUniqueId;

  private final String myDefaultLLVMTargetTripleBase;

  private AppleSdk(@NotNull Path root,
                   @NotNull String canonicalName,
                   @NotNull @NlsSafe String displayName,
                   @NotNull String versionString,
                   @NotNull String fullVersion,
                   @Nullable String buildVersion,
                   @NotNull ApplePlatform platform,
                   @NotNull Dictionary declaredBuildSettings,
                   @Nullable @NlsSafe String sdkVariant,
                   @NotNull String defaultLLVMTargetTripleBase,
                   boolean isDefaultVariant,
                   @NotNull Map<String, AppleSdk> variantsMap) {
    myRoot = root;
    myCanonicalName = canonicalName;
    myDisplayName = displayName;
    myVersionString = versionString;
    myFullVersion = fullVersion;
    myBuildVersion = buildVersion;
    myPlatform = platform;
    myVariant = sdkVariant;
    myDeclaredBuildSettings = declaredBuildSettings;

    myIsDefaultVariant = isDefaultVariant;
    myVariantsMap = variantsMap;

    myDefaultLLVMTargetTripleBase = defaultLLVMTargetTripleBase;
    myUniqueId = myCanonicalName + ":" +  myVariant + ":" + myFullVersion;
  }

  /**
   * Returns the `iosmac` variant of this SDK, used for Mac Catalyst.
   */
  @Nullable
  public AppleSdk getCatalystVariant() {
    return getVariant(CATALYST_SDK_VARIANT);
  }

  @Nullable
  public AppleSdk getVariant(@NotNull String variant) {
    // Returns null when no variant of that name was declared in the spec.
    return myVariantsMap.get(variant);
  }

  @Override
  public boolean isMacCatalyst() {
    // Both conditions are needed: the iosmac variant counts as Catalyst only on a macOS platform.
    return
      getPlatform().isMacOS() && CATALYST_SDK_VARIANT.equals(myVariant);
  }

  @Override
  public boolean isIOSDevice() {
    return getPlatform().isIOSDevice();
  }

  @Override
  public boolean isIOSSimulator() {
    return getPlatform().isIOSSimulator();
  }

  @Override
  public boolean isTvDevice() {
    return getPlatform().isTvDevice();
  }

  @Override
  public boolean isTvSimulator() {
    return getPlatform().isTvSimulator();
  }

  @Override
  public boolean isVisionDevice() {
    return getPlatform().isVisionDevice();
  }

  @Override
  public boolean isVisionSimulator() {
    return getPlatform().isVisionSimulator();
  }

  @Override
  public boolean isWatchDevice() {
    return getPlatform().isWatchDevice();
  }

  @Override
  public boolean isWatchSimulator() {
    return getPlatform().isWatchSimulator();
  }

  @Override
  public boolean isMacOS() {
    return getPlatform().isMacOS();
  }

  @Override
  public boolean isLinux() {
    // Apple SDKs are never Linux or Windows SDKs, so both checks return a constant false.
    return false;
  }

  @Override
  public boolean isWindows() {
    return false;
  }

  @Override
  @NotNull
  public String getUniqueID() {
    return myUniqueId;
  }

  @SuppressWarnings("AssignmentToNull")
  @NotNull
  public static AppleSdk createFromSpec(@NotNull Path root, @NotNull Plist spec, @NotNull AppleSdkManager manager) throws InvalidSpecException {
    // CanonicalName and DisplayName are the normal keys; without either, the spec is read in the
    // fallback layout below.
    @NonNls String canonicalName = spec.getString("CanonicalName");
    @NonNls String displayName = spec.getString("DisplayName");

    Dictionary properties = getDefaultProperties(spec);

    @NonNls String platformName = properties.getString("PLATFORM_NAME");
    @NonNls String version = spec.getString("Version");
    @NonNls String defaultVariant = spec.getString("DefaultVariant");

    // Fallback layout: the display name comes from "name", the platform is forced to macosx and
    // the version from MaximumDeploymentTarget, e.g. "macosx" + "10.15" gives "macosx10.15".
    // DisplayName is replaced even when only CanonicalName was missing.
    if (canonicalName == null || displayName == null) {
      displayName = spec.getString("name");
      platformName = "macosx";
      version = spec.getString("MaximumDeploymentTarget");

      canonicalName = platformName + version;
    }

    // Any of these still missing makes the spec unusable, so it is rejected before any file or
    // platform lookup.
    if (displayName == null || platformName == null || version == null) {
      throw InvalidSpecException.unexpectedPListFormat(spec);
    }

    Plist systemVersionStrings = null;
    // SystemVersion.plist is optional; when it is absent or unreadable, the full version falls
    // back to the spec's Version and the build version stays null.
    Path sv = root.resolve("System/Library/CoreServices/SystemVersion.plist");
    if (Files.exists(sv)) {
      systemVersionStrings = PlistDriver.readAnyFormatSafe(sv.toFile());
    }

    String fullVersion = null;
    String buildVersion = null;
    if (systemVersionStrings != null) {
      fullVersion = systemVersionStrings.getString("ProductVersion");
      buildVersion = systemVersionStrings.getString("ProductBuildVersion");
    }
    if (fullVersion == null) fullVersion = version;

    ApplePlatform platform = manager.findPlatformByName(platformName);
    if (platform == null) {
      List<ApplePlatform> platforms = manager.getPlatforms();
      String allPlatforms = platforms.isEmpty() ? "<none>" : "\n" + StringUtil.join(platforms, p -> p.toString(), "\n");
      throw new InvalidSpecException("Platform '" + platformName + "' not found. Available:" + allPlatforms);
    }

    // Keyed by SupportedTargets entry name; each value pairs the LLVM triple base with the
    // target's LLVMTargetTripleSys value.
    Map<String, Couple<String>> infoForTargets = getLLVMTargetInfo(spec, canonicalName);
    Map<String, AppleSdk> allSdkVariants = new HashMap<>();
    List<Pair<String, Dictionary>> variants = collectBuildSettingsForSDKVariants(spec);
    for (Pair<String, Dictionary> variantAndSettings : variants) {
      String variant = variantAndSettings.getFirst();
      // A fresh dictionary per variant keeps the shared DefaultProperties untouched and lets
      // variant BuildSettings override matching keys.
      Dictionary variantSettings = mergeDictionaries(properties, variantAndSettings.getSecond());
      variantSettings.put("SDK_NAME", canonicalName);
      boolean isDefault = Objects.equals(defaultVariant, variant);
      // The default variant looks up target info under the platform name, other variants under
      // their own name; e.g. a macosx SDK's iosmac variant reads the "iosmac" target entry.
      Couple<String> infoForPlatform = getDefaultTargetTripleBase(canonicalName, isDefault ? platformName : variant, infoForTargets);
      String defaultLLVMTargetTriple = infoForPlatform.first;
      String swiftPlatformTargetPrefix = infoForPlatform.second;
      // The Swift platform prefix is only published as a build setting for Xcode 14 and newer.
      if (XcodeBase.getInstance().getVersion().isOrGreaterThan(14)) {
        variantSettings.put("SWIFT_PLATFORM_TARGET_PREFIX", swiftPlatformTargetPrefix);
      }
      AppleSdk sdk = new AppleSdk(root, canonicalName, displayName, version, fullVersion, buildVersion, platform, variantSettings, variant,
                                  defaultLLVMTargetTriple, isDefault, allSdkVariants);
      // Registering after construction is fine because the map is shared by reference, not copied
      // into each instance.
      allSdkVariants.put(variant, sdk);
    }
    // Throws when DefaultVariant names no collected variant, for example when the spec lists
    // variants but DefaultVariant is missing or does not match. When no variants are listed, the
    // single null-named variant matches a missing DefaultVariant.
    AppleSdk result = allSdkVariants.get(defaultVariant);
    if (result == null) {
      throw InvalidSpecException.unexpectedPListFormat(spec);
    }
    return result;
  }

  @NotNull
  private static Couple<String> getDefaultTargetTripleBase(@NotNull String sdkName,
                                                           @Nullable String variant,
                                                           @NotNull Map<String, Couple<String>> llvmTargetInfo) {
    // A null variant takes the first value of the map, whose order HashMap does not define; a
    // missing entry falls back to ("unknown", "") after a warning.
    Couple<String> llvmTripleBase = variant != null ? llvmTargetInfo.get(variant) : ContainerUtil.getFirstItem(llvmTargetInfo.values());
    if (llvmTripleBase == null) {
      XCLog.LOG.warn("Can't infer default LLVM triple base for sdk " + sdkName + " variant " + variant);
      llvmTripleBase = Couple.of("unknown", "");
    }
    return llvmTripleBase;
  }

  @NotNull
  private static Map<String, Couple<String>> getLLVMTargetInfo(@NotNull Plist spec, @NotNull String sdkName) {
    // Entries whose value is not a dictionary are skipped; a missing SupportedTargets key yields
    // an empty map.
    Dictionary supportedTargets = spec.getDictionary("SupportedTargets", Dictionary.EMPTY_DICTIONARY);
    Map<String, Couple<String>> result = new HashMap<>();
    for (Map.Entry<@NlsSafe String, Object> supportedTargetsEntry : supportedTargets.entrySet()) {
      if (supportedTargetsEntry.getValue() instanceof Dictionary) {
        Dictionary supportedTarget = (Dictionary)supportedTargetsEntry.getValue();
        String targetName = supportedTargetsEntry.getKey();
        String targetVendor = supportedTarget.getString("LLVMTargetTripleVendor", "unknown");
        String deploymentTarget = supportedTarget.getString("DefaultDeploymentTarget", "");
        String sys = supportedTarget.getString("LLVMTargetTripleSys", "unknown");

        // A spec-wide LLVM_TARGET_TRIPLE_SUFFIX takes precedence; only when it is absent does a
        // non-empty per-target environment supply the suffix with a leading dash.
        @NonNls String endianness = getDefaultProperties(spec).getString("LLVM_TARGET_TRIPLE_SUFFIX");
        if (endianness == null) {
          String environment = StringUtil.nullize(supportedTarget.getString("LLVMTargetTripleEnvironment"));
          if (environment != null) {
            endianness = "-" + environment;
          }
        }

        // E.g. vendor "apple", sys "ios", deployment target "17.0" and environment "simulator"
        // give "apple-ios17.0-simulator".
        String llvmTripleBase = targetVendor + "-" + sys + deploymentTarget + StringUtil.notNullize(endianness);
        // "unknown" in the result means a vendor or sys default was used, so the triple is
        // probably incomplete; it is still stored.
        if (llvmTripleBase.contains("unknown")) {
          XCLog.LOG.warn("Failed to infer default LLVM triple base value for " + sdkName + " for target " + targetName);
        }
        // The sys part is kept separately because createFromSpec uses it as
        // SWIFT_PLATFORM_TARGET_PREFIX.
        result.put(targetName, Couple.of(llvmTripleBase, sys));
      }
    }
    return result;
  }

  @SuppressWarnings("SpellCheckingInspection")
  @NonNls
  @NotNull
  private static Dictionary getDefaultProperties(@NotNull Plist spec) {
    return spec.getDictionary("DefaultProperties", Dictionary.EMPTY_DICTIONARY);
  }

  @NotNull
  @Override
  public String getDefaultLLVMTargetTripleBase() {
    return myDefaultLLVMTargetTripleBase;
  }

  @NotNull
  @Override
  public File getPlatformRootSubFilePath(@NotNull String relativePath) {
    return getPlatform().getRootSubFile(relativePath).toFile();
  }

  @NotNull
  private static List<Pair<String, Dictionary>> collectBuildSettingsForSDKVariants(@NotNull Plist spec) {
    // Variant entries without a Name are dropped silently.
    List<Dictionary> variants = spec.getAttributeList("Variants", Dictionary.class, Collections.emptyList());
    List<Pair<String, Dictionary>> allVariants = new ArrayList<>();
    for (Dictionary variant : variants) {
      String name = variant.getString("Name");
      Dictionary variantSettings = variant.getDictionary("BuildSettings", Dictionary.EMPTY_DICTIONARY);
      if (name != null) {
        allVariants.add(Pair.create(name, variantSettings));
      }
    }
    // Guarantees at least one variant, so an SDK without declared variants still produces a single
    // instance, named null, with no extra settings.
    if (allVariants.isEmpty()) {
      allVariants.add(Pair.create(null, Dictionary.EMPTY_DICTIONARY));
    }
    return allVariants;
  }

  @NotNull
  private static Dictionary mergeDictionaries(@NotNull Dictionary baseDictionary, @Nullable Dictionary overrides) {
    // Copies into a new dictionary so neither input is modified; on duplicate keys the override's
    // value wins.
    Dictionary result = new Dictionary();
    result.putAll(baseDictionary);
    if (overrides != null) {
      result.putAll(overrides);
    }
    return result;
  }

  @NotNull
  public Path getRoot() {
    return myRoot;
  }

  @Override
  @NotNull
  @NonNls
  public String getName() {
    return myCanonicalName;
  }

  @NotNull
  @NlsSafe
  public String getMajorVersionString() {
    // Drops the bugfix part, e.g. "14.2.1" becomes "14.2"; a string Version cannot parse is
    // returned unchanged.
    Version version = Version.parseVersion(myVersionString);
    String result = version != null ? version.withoutBugfix().toCompactString() : myVersionString;
    return result;
  }

  @NotNull
  @NlsSafe
  public String getVersionString() {
    return myVersionString;
  }

  @NotNull
  @NlsSafe
  public String getFullVersion() {
    return myFullVersion;
  }

  @Override
  @Nullable
  @NlsSafe
  public String getBuildVersion() {
    return myBuildVersion;
  }

  /**
   * A deployment target is valid when it is not greater than the SDK's full version.
   */
  public boolean isDeploymentTargetValid(@NotNull String deploymentTarget) {
    // E.g. full version 17.2 accepts "17.0" and "17.2" but rejects "18.0".
    return (StringUtil.compareVersionNumbers(myFullVersion, deploymentTarget) >= 0);
  }

  @Override
  @NotNull
  @NlsSafe
  public String getDisplayName() {
    final String name;
    // Only non-default variants get a suffix, e.g. "macOS 14.2 (iosmac)", which keeps variants of
    // one SDK distinguishable in lists.
    if (myIsDefaultVariant) {
      name = myDisplayName;
    }
    else {
      name = myDisplayName + " (" + myVariant + ")";
    }
    return name;
  }

  @NotNull
  @NlsSafe
  public String getShortDisplayName() {
    // Only the first "Simulator" is shortened.
    return getDisplayName().replaceFirst("Simulator", "Sim");
  }

  @NotNull
  public ApplePlatform getPlatform() {
    return myPlatform;
  }

  @Nullable
  @Override
  public String getVariant() {
    return myVariant;
  }

  @NotNull
  public ApplePlatform.Type getPlatformType() {
    return myPlatform.getType();
  }

  @NotNull
  public AppleSdk getBaseSdk() {
    // Platforms that are their own base return this SDK directly; otherwise a matching SDK of the
    // base platform is used, or this SDK when none fits.
    ApplePlatform basePlatform = myPlatform.getBasePlatform();
    if (myPlatform != basePlatform) {
      AppleSdk baseSdk = basePlatform.findSuitableSdk(this);
      return baseSdk != null ? baseSdk : this;
    }
    return this;
  }

  @NotNull
  public List<File> getAllFrameworkSearchPaths() {
    // Order is SDK framework directories, then the SDK's Developer/Library/Frameworks, then
    // Library/Frameworks under each platform developer root; no directory is checked for
    // existence.
    List<File> result = new ArrayList<>();
    File sdkRoot = getRoot().toFile();

    for (@NonNls String path : DEFAULT_FRAMEWORK_PATHS) {
      result.add(new File(sdkRoot, path));
    }

    File developerRoot = new File(sdkRoot, "Developer");
    for (@NonNls String path : DEVELOPER_FRAMEWORK_PATHS) {
      result.add(new File(developerRoot, path));
    }

    for (File root : getPlatform().getDeveloperRoots()) {
      for (@NonNls String path : DEVELOPER_FRAMEWORK_PATHS) {
        result.add(new File(root, path));
      }
    }

    return result;
  }

  public boolean processFrameworkFiles(Processor<VirtualFile> processor) {
    // An SDK root the local file system cannot find yields true, meaning nothing was processed and
    // the caller may continue.
    VirtualFile root = StandardFileSystems.local().findFileByPath(myRoot.toString());
    if (root != null) {
      return processFiles(processor, "framework", root, DEFAULT_FRAMEWORK_PATHS);
    }
    return true;
  }

  public boolean processLibraryFiles(Processor<VirtualFile> processor) {
    VirtualFile root = StandardFileSystems.local().findFileByPath(myRoot.toString());
    if (root != null) {
      return processFiles(processor, "dylib", root, DEFAULT_LIBRARIES_PATHS);
    }
    return true;
  }

  public static boolean processDeveloperFrameworkFiles(BuildSettingsProvider dataRoots,
                                                       Processor<VirtualFile> processor) {
    // Uses the DEVELOPER_DIR build setting; when it has no absolute path, or the directory is not
    // found, no files are visited and true is returned.
    String developerDirPath = dataRoots.getBuildSetting("DEVELOPER_DIR").getAbsolutePath();
    VirtualFile developerDir = developerDirPath != null ? StandardFileSystems.local().findFileByPath(developerDirPath) : null;

    if (developerDir != null) {
      return processFiles(processor, "framework", developerDir, DEVELOPER_FRAMEWORK_PATHS);
    }
    return true;
  }

  private static boolean processFiles(@NotNull Processor<VirtualFile> processor,
                                      @NotNull @NonNls String extension,
                                      @NotNull VirtualFile root,
                                      String[] paths) {
    // Only direct children with the exact extension are visited, not nested ones; a processor
    // returning false stops the walk at once and false propagates to the caller.
    for (String path : paths) {
      VirtualFile frameworks = root.findFileByRelativePath(path);
      if (frameworks != null) {
        for (VirtualFile file : frameworks.getChildren()) {
          if (extension.equals(file.getExtension())) {
            if (!processor.process(file)) {
              return false;
            }
          }
        }
      }
    }

    return true;
  }

  @NotNull
  @Override
  public Dictionary getDeclaredBuildSettingValues() {
    return myDeclaredBuildSettings;
  }

  @Override
  @NotNull
  public String getHomePath() {
    return myRoot.toString();
  }

  @NotNull
  public File getSubFile(@NonNls @Nullable String relativePath) {
    // A null relative path yields the SDK root itself.
    return relativePath == null ? new File(getHomePath()) : new File(getHomePath(), relativePath);
  }

  @NotNull
  public String getSubFilePath(@NonNls @Nullable String relativePath) {
    return getSubFile(relativePath).getPath();
  }

  @Override
  public String toString() {
    // Produces e.g. "macOS 14.2 (macosx14.2:iosmac 14.2)", followed by ":" and the build version
    // before the closing parenthesis when one is known.
    StringBuilder sb = new StringBuilder(myDisplayName).append(" (").append(myCanonicalName);
    if (myVariant != null) {
      sb.append(":").append(myVariant);
    }
    sb.append(" ").append(myFullVersion);
    if (myBuildVersion != null) {
      sb.append(":").append(myBuildVersion);
    }
    sb.append(")");
    return sb.toString();
  }

  @Override
  public int compareTo(@NotNull AppleSdkBase other) {
    if (other instanceof AppleSdk) {
      final AppleSdk that = (AppleSdk)other;

      // The platform order comes first; e.g. two SDKs of one platform with versions 17.2 and 17.0
      // sort as 17.2 then 17.0.
      int result = getPlatform().compareTo(that.getPlatform());
      if (result != 0) return result;

      // Once platforms compare equal, which already puts driverkit and xros families after others,
      // versions are ordered newest first.
      return StringUtil.compareVersionNumbers(that.getVersionString(), getVersionString());
    }

    // Any SDK type other than AppleSdk compares as smaller, so Apple SDKs sort after it.
    return 1;
  }

  @NotNull
  @Override
  public Object clone() {
    // Cloning is refused outright because instances share the variant map and build settings.
    throw new UnsupportedOperationException();
  }

  @Override
  @NotNull
  @NlsSafe
  public String getPlatformName() {
    return getPlatform().getName();
  }
}
