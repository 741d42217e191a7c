/*
 * Models one Apple platform, described by a platform spec plist and rooted at a directory. The
 * constructor rejects specs whose Type is not "Platform" and reads the name, family, identifier
 * and version; the name determines the platform Type. It then calls loadSpecs, which reads xcspec
 * files from Xcode library directories and from XcodeExtensionsManager. loadSpecs fills fixed
 * lists of architectures, product types, package types, compilers and build systems, and merges
 * BuildSettings defaults into the declared build-setting dictionary. Build-system lookups go to an
 * inner provider whose domain is the platform name. SDK and base-platform queries go back to
 * AppleSdkManager, and compiler-by-file-type results are memoized per file type and domain.
 */
package com.jetbrains.cidr.xcode.frameworks;

import com.google.common.collect.ImmutableMap;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.XcodeBase;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.AppleBuildSystem;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.AppleBuildSystemProvider;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.AppleBuildSystemProviderImpl;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.AppleCompiler;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingValuesProvider;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.DomainAndID;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.DomainAwareKt;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.xcspec.XCSpecFile;
import com.jetbrains.cidr.xcode.xcspec.XcodeExtensionsManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApplePlatform implements AppleBuildSystemProvider, BuildSettingValuesProvider, Comparable<ApplePlatform> {
  @NotNull
  private final Path myRoot;
  @NotNull
  private final AppleSdkManager myManager;
  @NotNull
  private final String myName;
  @NotNull
  private final String myFamilyDisplayName;
  @NotNull
  private final String myFamilyIdentifier;
  @NotNull
  private final String myVersion;
  @NotNull
  private final String myIdentifier;
  @NotNull
  private final Type myType;
  /**
   * Starts as the spec's DefaultProperties dictionary, or an empty one. loadBuildSettings then
   * adds every BuildSettings property default it finds, so the value returned by
   * getDeclaredBuildSettingValues includes both sources.
   */
  @NotNull
  private final Dictionary myDeclaredBuildSettingValues;

  /**
   * These lists are not final because loadSpecs assigns them from the constructor. After that they
   * are not reassigned, and each is wrapped as unmodifiable.
   */
  @NotNull
  private List<AppleArchitecture> myArchitectures;
  @NotNull
  private List<AppleProductType> myProductTypes;
  @NotNull
  private List<ApplePackageType> myPackageTypes;
  @NotNull
  private List<AppleBuildSystem> myBuildSystems;

  @NotNull
  private List<AppleCompiler> myCompilers;
  /**
   * Filled lazily by findCompilersForFileType and never cleared. Clearing is not needed because
   * myCompilers does not change after construction.
   */
  @NotNull
  private final Map<Pair<AppleFileType, String>, List<AppleCompiler>> myFileTypeToCompilersCache;

  /**
   * Created after loadSpecs. Its getBuildSystems reads the myBuildSystems field at call time
   * rather than holding a copy.
   */
  @NotNull
  private final AppleBuildSystemProviderImpl myBuildSystemProvider;

  @NonNls private static final String IDEPLUGIN_EXTENSION = "ideplugin";

  /**
   * Declaration order is significant, because compareTo falls back to the enum ordering. Each
   * constant holds the platform setting name used as the spec domain, the OS name, a version and
   * whether it is a simulator.
   */
  public enum Type {
    MACOS("macosx", "macOS", new Version(3, 0, 0), false),
    IOS("iphoneos", "iOS", new Version(3, 0, 0), false),
    IOS_SIMULATOR("iphonesimulator", "iOS", new Version(3, 0, 0), true),
    TVOS("appletvos", "tvOS", new Version(7, 1, 0), false),
    TVOS_SIMULATOR("appletvsimulator", "tvOS", new Version(7, 1, 0), true),
    WATCH("watchos", "watchOS", new Version(7, 0, 0), false),
    WATCH_SIMULATOR("watchsimulator", "watchOS", new Version(7, 0, 0), true),
    VISION("xros", "visionOS", new Version(15, 2, 0), false),
    VISION_SIMULATOR("xrsimulator", "visionOS", new Version(15, 2, 0), true);

    @NotNull
    @NonNls private final String myPlatformName;
    @NotNull
    @NonNls private final String myOSName;
    @NotNull
    private final Version myVersionSince;
    private final boolean myIsSimulator;

    Type(@NotNull @NonNls String platformName, @NotNull @NonNls String OSName, @NotNull Version versionSince, boolean isSumulator) {
      myPlatformName = platformName;
      myOSName = OSName;
      myVersionSince = versionSince;
      myIsSimulator = isSumulator;
    }

    @NotNull
    @NonNls
    public String getPlatformName() {
      return myPlatformName;
    }

    @NotNull
    @NonNls
    public String getOSName() {
      return myOSName;
    }

    public Version getVersionSince() {
      return myVersionSince;
    }

    public boolean isSimulator() {
      return myIsSimulator;
    }
  }

  public @NotNull String getFamilyIdentifier() {
    return myFamilyIdentifier;
  }

  /**
   * Maps each simulator type to its device type. MACOS and the device types have no entry, so
   * getBasePlatform returns the platform itself for them.
   */
  private static final Map<Type, Type> BASE_PLATFORMS = ImmutableMap.of(
    Type.IOS_SIMULATOR, Type.IOS,
    Type.WATCH_SIMULATOR, Type.WATCH,
    Type.TVOS_SIMULATOR, Type.TVOS,
    Type.VISION_SIMULATOR, Type.VISION
  );

  /**
   * The order of steps matters: myType and myDeclaredBuildSettingValues must be assigned before
   * loadSpecs. loadSpecs reads the platform name from myType, and loadBuildSettings writes into
   * the dictionary.
   */
  ApplePlatform(@NotNull final Path root, @NotNull final Plist spec, @NotNull final AppleSdkManager manager) throws InvalidSpecException {
    myRoot = root;
    myManager = manager;

    // A missing Type key also fails this check, because equals is called on the literal.
    if (!"Platform".equals(spec.getString("Type"))) {
      throw InvalidSpecException.unexpectedPListFormat(spec);
    }

    myName = spec.getNotNullString("Name");
    // FamilyName is read even when FamilyDisplayName is present, because the fallback argument is
    // evaluated before getString is called.
    myFamilyDisplayName = spec.getString("FamilyDisplayName", spec.getNotNullString("FamilyName"));
    myFamilyIdentifier = spec.getNotNullString("FamilyIdentifier");

    myIdentifier = spec.getNotNullString("Identifier");
    // A spec without "Version" falls back to CFBundleShortVersionString.
    String version = spec.getString("Version");
    if (version == null) version = spec.getNotNullString("CFBundleShortVersionString");
    myVersion = version;

    myType = AppleSdkManager.getPlatformTypeBySettingValue(myName);
    myDeclaredBuildSettingValues = spec.getDictionary("DefaultProperties", new Dictionary());

    loadSpecs();

    // Build-system lookups that are given no explicit domain resolve against this platform's
    // setting name, for example "iphoneos" for Type.IOS.
    myBuildSystemProvider = new AppleBuildSystemProviderImpl(myManager) {
      @Override
      public @NotNull List<AppleBuildSystem> getBuildSystems() {
        return myBuildSystems;
      }

      @Override
      public @Nullable String getDomain() {
        return myType.getPlatformName();
      }
    };
    myFileTypeToCompilersCache = new HashMap<>();
  }

  /**
   * Collects specs from two sources, in this order: files in the scanned directories, then files
   * supplied for this platform name by XcodeExtensionsManager. Because lookups return the first
   * match, directory specs win over extension specs that have the same id.
   */
  private void loadSpecs() {
    final ArrayList<AppleArchitecture> architectures = new ArrayList<>();
    final ArrayList<AppleProductType> appleProductTypes = new ArrayList<>();
    final ArrayList<ApplePackageType> appleDistributionTypes = new ArrayList<>();
    final ArrayList<AppleBuildSystem> appleBuildSystems = new ArrayList<>();
    final ArrayList<AppleCompiler> appleCompilers = new ArrayList<>();

    final String platformName = myType.getPlatformName();

    for (File dir : getDirectoriesToProcess()) {
      try (DirectoryStream<Path> specs = Files.newDirectoryStream(dir.toPath())) {
        XCLog.LOG.debug("Processing xcspecs in folder: " + dir);

        // With strict set to true, only directories strictly inside the platform root count. For
        // such directories, each spec file gets the platform name as its domain, so on macOS it
        // gets "macosx". Directories outside the root give null.
        final boolean defaultPlatformDomain = FileUtil.isAncestor(myRoot.toString(), dir.toString(), true);
        for (Path spec : specs) {
          final XCSpecFile specFile = new XCSpecFile(spec, defaultPlatformDomain ? platformName : null);
          readSpecFile(specFile, architectures, appleDistributionTypes, appleBuildSystems, appleProductTypes, appleCompilers);
        }
      }
      catch (IOException e) {
        XCLog.LOG.warn(e);
      }
    }

    for (XCSpecFile specFile : XcodeExtensionsManager.getInstance().getXCSpecFileList(platformName)) {
      XCLog.LOG.debug("Processing xcspec file from XCSpecProvider: " + specFile);
      readSpecFile(specFile, architectures, appleDistributionTypes, appleBuildSystems, appleProductTypes, appleCompilers);
    }

    // Only architectures are sorted, by their natural order. The other lists keep discovery order,
    // which decides which entry the find methods return first.
    Collections.sort(architectures);

    architectures.trimToSize();
    appleProductTypes.trimToSize();
    appleDistributionTypes.trimToSize();
    appleBuildSystems.trimToSize();
    myArchitectures = Collections.unmodifiableList(architectures);
    myProductTypes = Collections.unmodifiableList(appleProductTypes);
    myPackageTypes = Collections.unmodifiableList(appleDistributionTypes);
    myBuildSystems = Collections.unmodifiableList(appleBuildSystems);
    myCompilers = Collections.unmodifiableList(appleCompilers);
  }

  /**
   * For each developer Library root, collects every subdirectory of Library/Xcode, plus
   * Contents/Resources inside each of its subdirectories. A subdirectory is skipped when its name
   * ends with "ideplugin". The list is empty when getDeveloperLibraryRoots returns no roots.
   */
  private @NotNull List<File> getDirectoriesToProcess() {
    final List<File> directories = new ArrayList<>();
    for (File libraryRoot : getDeveloperLibraryRoots()) {
      final File[] xcodeFolders = new File(libraryRoot, "Xcode").listFiles();
      // listFiles returns null when Library/Xcode is missing or is not a directory, so such roots
      // add nothing.
      if (xcodeFolders == null) continue;
      for (File xcode : xcodeFolders) {
        if (xcode.isDirectory()) {
          directories.add(xcode);

          final File[] plugins = xcode.listFiles();
          if (plugins != null) {
            for (File plugin : plugins) {
              if (plugin.isDirectory() && !plugin.getName().endsWith(IDEPLUGIN_EXTENSION)) {
                directories.add(new File(plugin, "Contents/Resources"));
              }
            }
          }
        }
      }
    }
    return directories;
  }

  /**
   * Ignores files whose name does not end in ".xcspec", ignoring case. Each accepted file is read
   * once per spec kind, so one file can contribute several kinds, and its BuildSettings are merged
   * as well.
   */
  private void readSpecFile(XCSpecFile specFile,
                            final ArrayList<AppleArchitecture> architectures,
                            final ArrayList<ApplePackageType> appleDistributionTypes,
                            final ArrayList<AppleBuildSystem> appleBuildSystems,
                            final ArrayList<AppleProductType> appleProductTypes,
                            final ArrayList<AppleCompiler> appleCompilers) {
    final Path spec = specFile.getPath();
    if (!StringUtil.endsWithIgnoreCase(spec.getFileName().toString(), ".xcspec")) return;

    architectures.addAll(SpecListHelper.readSpecs(spec, "Architecture", s -> new AppleArchitecture(s, this)));
    // When a product type declares a Domain, it must equal this platform's setting name or the
    // factory returns null for it. Product types without a Domain are always accepted.
    appleProductTypes.addAll(SpecListHelper.readSpecs(spec, "ProductType", s -> {
      final String domain = s.getString("Domain");
      if (domain != null && !domain.equals(myType.getPlatformName())) {
        // skip specs from different domains
        return null;
      }
      return new AppleProductType(s, this);
    }));
    appleDistributionTypes.addAll(SpecListHelper.readSpecs(spec, "PackageType", s -> new ApplePackageType(s, this)));
    // Compilers and build systems keep the domain of their spec file: the platform name for files
    // under the root, otherwise null. findCompiler and isCompilerSuitable later filter on this
    // domain.
    appleCompilers.addAll(SpecListHelper.readSpecs(spec, "Compiler", s -> new AppleCompiler(spec, s, this, specFile.getDomain())));
    appleBuildSystems.addAll(SpecListHelper.readSpecs(spec, "BuildSystem", s -> new AppleBuildSystem(spec, s, this, null, specFile.getDomain())));

    loadBuildSettings(spec);
  }

  /**
   * Runs the helper only for its side effect, so the factory always returns null. Each Properties
   * entry that has both a Name and a DefaultValue is put into myDeclaredBuildSettingValues.
   */
  private void loadBuildSettings(@NotNull final Path file) {
    SpecListHelper.readSpecs(file, "BuildSettings", s -> {
      for (Dictionary propertiesList : s.getAttributeList("Properties", Dictionary.class, Collections.emptyList())) {
        String name = propertiesList.getString("Name");
        String defaultValue = propertiesList.getString("DefaultValue");
        if (name != null && defaultValue != null) {
          myDeclaredBuildSettingValues.put(name, defaultValue);
        }
      }
      return null;
    });
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NlsSafe @NotNull String getDisplayName() {
    return myFamilyDisplayName;
  }

  public @NotNull String getVersion() {
    return myVersion;
  }

  public @NotNull String getIdentifier() {
    return myIdentifier;
  }

  public @NotNull Type getType() {
    return myType;
  }

  public boolean isMacOS() {
    return myType == Type.MACOS;
  }

  public boolean isIOS() {
    return isIOSDevice() || isIOSSimulator();
  }

  public boolean isWatch() {
    return isWatchDevice() || isWatchSimulator();
  }

  public boolean isVision() {
    return isVisionDevice() || isVisionSimulator();
  }

  public boolean isTv() {
    return isTvDevice() || isTvSimulator();
  }

  /**
   * True for IOS, TVOS, WATCH and VISION, and false for MACOS and every simulator type.
   */
  public boolean isDevice() {
    return !isMacOS() && !isSimulator();
  }

  public boolean isSimulator() {
    return myType.isSimulator();
  }

  public boolean isIOSDevice() {
    return myType == Type.IOS;
  }

  public boolean isIOSSimulator() {
    return myType == Type.IOS_SIMULATOR;
  }

  public boolean isWatchDevice() {
    return myType == Type.WATCH;
  }

  public boolean isWatchSimulator() {
    return myType == Type.WATCH_SIMULATOR;
  }

  public boolean isVisionDevice() {
    return myType == Type.VISION;
  }

  public boolean isVisionSimulator() {
    return myType == Type.VISION_SIMULATOR;
  }

  public boolean isTvDevice() {
    return myType == Type.TVOS;
  }

  public boolean isTvSimulator() {
    return myType == Type.TVOS_SIMULATOR;
  }

  /**
   * Returns true exactly when both platforms are macOS or neither is. For example, iOS and watchOS
   * Simulator are compatible, while macOS and iOS are not; null is never compatible.
   */
  public boolean isCompatiblePlatform(@Nullable final ApplePlatform otherPlatform) {
    if (otherPlatform == null) return false;
    if (isMacOS() == otherPlatform.isMacOS()) return true;
    return !isMacOS() && !otherPlatform.isMacOS();
  }

  /**
   * For a simulator, returns the device platform registered with the manager, for example IOS for
   * IOS_SIMULATOR. If the manager has no such platform, returns this one.
   */
  public @NotNull ApplePlatform getBasePlatform() {
    if (BASE_PLATFORMS.containsKey(myType)) {
      final ApplePlatform basePlatform = myManager.findPlatformByType(BASE_PLATFORMS.get(myType));
      if (basePlatform != null) {
        return basePlatform;
      }
    }

    // no base platform mapped or found => the platform is its own base
    return this;
  }

  public @NotNull List<AppleSdk> getSdks() {
    return myManager.findSdksForPlatform(myType);
  }

  /**
   * An SDK that already belongs to this platform is returned as is. Otherwise the first SDK of
   * this platform whose version string matches exactly is returned, or null if there is none.
   */
  public @Nullable AppleSdk findSuitableSdk(@NotNull final AppleSdk sdk) {
    if (sdk.getPlatform() == this) return sdk;

    for (AppleSdk sdk1 : getSdks()) {
      if (sdk1.getVersionString().equals(sdk.getVersionString())) return sdk1;
    }
    return null;
  }

  public @NotNull List<AppleArchitecture> getArchitectures() {
    return myArchitectures;
  }

  /**
   * Tries the ids in PLATFORM_STANDARD_ARCHS_ID order and returns the first architecture found. If
   * none is found, it logs an error that lists all loaded architectures and returns null.
   */
  public @Nullable AppleArchitecture getStandardNativeArchitecture() {
    for (String id : AppleArchitecture.PLATFORM_STANDARD_ARCHS_ID) {
      final AppleArchitecture architecture = findArchitectureById(id);
      if (architecture != null) {
        return architecture;
      }
    }
    XCLog.LOG.error("Standard architecture not found for " + getDisplayName() + " among:\n" +
                    StringUtil.join(myArchitectures, AppleArchitecture::toString, "\n"));
    return null;
  }

  public @Nullable AppleArchitecture findArchitectureById(@Nullable String architecture) {
    if (architecture == null) {
      return null;
    }

    for (final AppleArchitecture arch : myArchitectures) {
      if (arch.getId().equals(architecture)) {
        return arch;
      }
    }
    return null;
  }

  /**
   * Objects.equals is used, so an architecture with no setting never matches the non-null setting
   * passed in.
   */
  public @Nullable AppleArchitecture findArchitectureBySetting(@Nullable String setting) {
    if (setting == null) return null;

    for (final AppleArchitecture arch : myArchitectures) {
      if (Objects.equals(arch.getArchitectureSetting(), setting)) {
        return arch;
      }
    }
    return null;
  }

  public @NotNull List<AppleProductType> getProductTypes() {
    return myProductTypes;
  }


  /**
   * Returns the first product type with the id, in discovery order; duplicates loaded later are
   * never returned.
   */
  public @Nullable AppleProductType findProductType(@Nullable String id) {
    if (id == null) return null;

    for (AppleProductType type : myProductTypes) {
      if (type.getId().equals(id)) {
        return type;
      }
    }

    return null;
  }

  public @NotNull List<ApplePackageType> getPackageTypes() {
    return myPackageTypes;
  }

  public @Nullable ApplePackageType findPackageType(@Nullable String id) {
    if (id == null) return null;

    for (ApplePackageType type : myPackageTypes) {
      if (type.getId().equals(id)) {
        return type;
      }
    }

    return null;
  }

  /**
   * Uses this platform's own setting name as the domain.
   */
  public @Nullable AppleBuildSystem findBuildSystem(@Nullable final AppleBuildSystem.Type type) {
    return myBuildSystemProvider.findBuildSystem(type, myType.getPlatformName());
  }

  @Override
  public @Nullable AppleBuildSystem findBuildSystem(@Nullable AppleBuildSystem.Type type, @Nullable String domain) {
    return myBuildSystemProvider.findBuildSystem(type, domain);
  }

  @Override
  public @Nullable AppleBuildSystem findBuildSystem(@Nullable String id, @Nullable String domain) {
    return myBuildSystemProvider.findBuildSystem(id, domain);
  }

  @Override
  public @Nullable AppleBuildSystem findBuildSystemByRef(@Nullable String ref) {
    return myBuildSystemProvider.findBuildSystemByRef(ref);
  }

  /**
   * DomainAndID splits the reference into an optional domain and an id. If no domain is given, the
   * lookup uses getDomain, which is this platform's name.
   */
  public @Nullable AppleCompiler findCompilerByRef(@Nullable String ref) {
    if (ref == null) return null;
    final DomainAndID refs = new DomainAndID(ref);
    return refs.getDomain() != null ? findCompiler(refs.getId(), refs.getDomain()) : findCompiler(refs.getId(), getDomain());
  }

  public @NotNull Collection<AppleCompiler> getCompilers() {
    return Collections.unmodifiableList(myCompilers);
  }

  /**
   * Runs two passes. The first pass requires a strict domain match. The second accepts a compiler
   * with the same id that has no domain, or that isSuitableDomain accepts for a null domain. A
   * null id matches nothing and yields null.
   */
  public @Nullable AppleCompiler findCompiler(@Nullable String id, @Nullable String domain) {
    AppleCompiler compiler = ContainerUtil.find(myCompilers, candidate -> candidate.getId().equals(id) && isCompilerSuitable(candidate, domain, true));
    if (compiler == null) {
      compiler = ContainerUtil.find(myCompilers, candidate -> candidate.getId().equals(id) && isCompilerSuitable(candidate, null, false));
    }
    return compiler;
  }

  /**
   * A null file type gives an empty list without being cached. Abstract compilers are skipped. A
   * compiler matches when its input file types include the file type's id and it passes the
   * non-strict domain check. The stored list is returned on later calls with an equal key.
   */
  public @NotNull Collection<AppleCompiler> findCompilersForFileType(@Nullable final AppleFileType fileType, @Nullable String domain) {
    if (fileType == null) {
      return Collections.emptyList();
    }

    final Pair<AppleFileType, String> key = Pair.create(fileType, domain);
    final List<AppleCompiler> cached = myFileTypeToCompilersCache.get(key);
    if (cached != null) {
      return cached;
    }

    final List<AppleCompiler> result = new ArrayList<>();
    for (AppleCompiler compiler : myCompilers) {
      if (compiler.isAbstract()) {
        continue;
      }
      if (compiler.getInputFileTypes().contains(new AppleCompiler.InputFileType(fileType.getId())) && isCompilerSuitable(compiler, domain, false)) {
        result.add(compiler);
      }
    }
    final List<AppleCompiler> trimmed = ContainerUtil.trimToSize(result);
    myFileTypeToCompilersCache.put(key, trimmed);
    return trimmed;
  }

  /**
   * In non-strict mode, a compiler without a domain always qualifies. In strict mode, and for
   * compilers that have a domain, the decision goes to DomainAwareKt.isSuitableDomain.
   */
  private static boolean isCompilerSuitable(@NotNull AppleCompiler compiler, @Nullable String domain, boolean strictDomain) {
    if (!strictDomain && compiler.getDomain() == null) {
      return true;
    }
    return DomainAwareKt.isSuitableDomain(compiler, domain);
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
    return myDeclaredBuildSettingValues;
  }

  public @NotNull Path getRoot() {
    return myRoot;
  }

  /**
   * A null path returns the root itself. Otherwise the path is resolved against the root with the
   * default file system.
   */
  public @NotNull Path getRootSubFile(@Nullable final String path) {
    return path != null ? FileSystems.getDefault().getPath(myRoot.toString(), path) : myRoot;
  }

  public @NotNull String getRootSubFilePath(@Nullable @NonNls final String path) {
    return getRootSubFile(path).toString();
  }

  /**
   * Always includes root/Developer and the Xcode3Core plugin's Developer directory. For macOS, the
   * root's grandparent is added between them: a root at A/Platforms/MacOSX.platform adds A.
   */
  public @NotNull List<File> getDeveloperRoots() {
    final File developer = myRoot.resolve("Developer").toFile();
    final File xcode3 = XcodeBase.getInstance().getApplicationContentsSubFile("PlugIns/Xcode3Core.ideplugin/Contents/SharedSupport/Developer");
    return isMacOS() ? Arrays.asList(developer, myRoot.toFile().getParentFile().getParentFile(), xcode3)
                     : Arrays.asList(developer, xcode3);
  }

  /**
   * With a null name, the roots list itself is returned. Otherwise each root is joined with the
   * name, keeping the same order.
   */
  public @NotNull List<File> getDeveloperSubFiles(@NonNls @Nullable String fileName) {
    final List<File> roots = getDeveloperRoots();
    if (fileName == null) return roots;
    List<File> files = new ArrayList<>(roots.size());
    for (File root : roots) {
      files.add(new File(root, fileName));
    }
    return files;
  }

  @Deprecated
  private @NotNull List<File> getDeveloperLibraryRoots() {
    // For Xcode 13.3 and later there are no library roots, so loadSpecs scans no directories and
    // reads only extension-provided spec files.
    if (XcodeBase.getInstance().getVersion().isOrGreaterThan(13, 3)) {
      return Collections.emptyList();
    }

    final List<File> result = new ArrayList<>();
    for (File developerRoot : getDeveloperRoots()) {
      result.add(new File(developerRoot, "Library"));
    }
    return Collections.unmodifiableList(result);
  }

  public @NotNull Path getSdksRoot() {
    return myRoot.resolve("Developer/SDKs");
  }

  @Override
  public int compareTo(@NotNull ApplePlatform o) {
    // Any platform whose family is "driverkit" or "xros" sorts after every other platform,
    // whatever its type. Other platforms fall back to the declaration order of Type. If both sides
    // are such families, they are also ordered by the declaration order of Type.
    boolean thisLast = getFamilyIdentifier().equals("driverkit") || getFamilyIdentifier().equals("xros");
    boolean otherLast = o.getFamilyIdentifier().equals("driverkit") || o.getFamilyIdentifier().equals("xros");
    if (thisLast && !otherLast) {
      return 1;
    }
    if (otherLast && !thisLast) {
      return -1;
    }
    // Enum compareTo uses declaration order, so MACOS sorts before IOS, and IOS before
    // IOS_SIMULATOR.
    return this.myType.compareTo(o.myType);
  }

  @Override
  public String toString() {
    // Formats the platform as the family display name, the version, and the platform name in
    // parentheses.
    return myFamilyDisplayName + " " + myVersion + " (" + myName + ")";
  }
}
