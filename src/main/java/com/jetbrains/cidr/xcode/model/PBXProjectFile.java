/*
 * Models one Xcode project file: it parses the project text into an id-keyed map of objects, keeps
 * the root project object and its archive and object versions, and renders the text back when
 * saving. A load runs in this order: read the text, parse it, load the user file, then
 * finishLoading, which resolves the base directory and drops build files that point at nothing.
 * Two groups of caches are built lazily on the first read, each under its own lock: one for
 * references and files, one for build files. addObject, updateBuildFile and the removal methods
 * patch these caches in place, and resetReferencesCache discards both groups at once. Collections
 * handed out are wrapped with the shared read/write checker, and saving is split into a read step
 * that renders the text and a write step that stores it.
 */
package com.jetbrains.cidr.xcode.model;

import com.google.common.collect.ImmutableList;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.util.UserDataHolderEx;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.StandardFileSystems;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.util.CachedValueImpl;
import com.intellij.util.Function;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MostlySingularMultiMap;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.RWAList;
import com.jetbrains.cidr.xcode.RWAMap;
import com.jetbrains.cidr.xcode.RWASet;
import com.jetbrains.cidr.xcode.RWASupport;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.frameworks.AppleFileType;
import com.jetbrains.cidr.xcode.frameworks.AppleFileTypeManager;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsProvider;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.CachingBuildSettingsResolver;
import com.jetbrains.cidr.xcode.pbxproj.ObjectReference;
import com.jetbrains.cidr.xcode.pbxproj.PbxId;
import com.jetbrains.cidr.xcode.pbxproj.PbxReader;
import com.jetbrains.cidr.xcode.pbxproj.PbxWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Also acts as a user-data holder by forwarding every call to an internal holder, so other code
 * can attach keyed values to a project file instance.
 */
public final class PBXProjectFile implements XCContainer, XCLoadable, UserDataHolderEx {
  public static final @NonNls String PROJECT_FILE = "project.pbxproj";
  /**
   * Orders project files by getName with case ignored, so a name supplied in tests also decides
   * the order.
   */
  public static final Comparator<PBXProjectFile> COMPARATOR = (o1, o2) -> StringUtil.compare(o1.getName(), o2.getName(), true);

  private final @NotNull Project myProject;
  private final @NotNull VirtualFile myProjectRoot;

  private final @NotNull VirtualFile myPBXProjFile;

  /**
   * These defaults are the lowest values checkCompatibility accepts; parseProjectText replaces
   * both with the values from the file's root dictionary.
   */
  private volatile int myArchiveVersion = 1;
  private volatile int myObjectVersion = 45;

  /**
   * Assigned only in finishLoading, so getBaseDir and getContainerBaseDir need a completed load
   * first.
   */
  private @NotNull VirtualFile myBaseDir;
  /**
   * Stays null until the first parse; load reads that null to decide whether build settings should
   * be compared.
   */
  private volatile PBXProject myProjectObject;

  /**
   * Holds every parsed object keyed by its id, in insertion order, and reports accesses to the
   * shared checker.
   */
  private final RWAMap<PbxId, PBXObject> myObjects;
  private final PBXUserFile myUserFile;

  /**
   * Shared by the object map and every cache collection; it carries the modified flag, which is
   * cleared after a load and after a save, and the lock state that prepareForSaving asserts.
   */
  private final @NotNull RWAChecker myRWAChecker = new RWAChecker();
  private final @NotNull BuildSettingsProvider myBuildSettingsProvider;

  /**
   * Guards building and patching of myCache. When both locks are needed, this one is always taken
   * first, as in doRemoveObject and resetReferencesCache; keep that order in new code.
   */
  private final Object myCacheLock = new Object();
  /**
   * The whole holder is swapped by resetReferencesCache, so readers go through this volatile field
   * rather than keeping the holder.
   */
  private @NotNull volatile ReferencesCache myCache = new ReferencesCache();

  /**
   * Guards building and patching of myBuildFilesCache; it is taken after myCacheLock when both are
   * held.
   */
  private final Object myBuildFilesCacheLock = new Object();
  private @NotNull volatile BuildFilesCache myBuildFilesCache = new BuildFilesCache();

  /**
   * Bumped when the root object changes, when a target is added or removed, and when caching is
   * switched on or off, so myTargetsCache recomputes.
   */
  private final @NotNull MyCacheModificationTracker myTargetCacheTracker = new MyCacheModificationTracker();
  /**
   * Holds the root project's target list and recomputes it when this file's tracker or any of the
   * project-wide trackers passed at construction changes.
   */
  private final @NotNull CachedValue<List<PBXTarget>> myTargetsCache;

  /**
   * A seed for deterministic ids; generateNextId uses it only in unit-test mode.
   */
  private volatile @Nullable PbxId myCurrentIdInTests;
  private final @Nullable String myPredefinedProjectNameInTests;

  /**
   * One shared mapping function that getBuildFilesFor(VirtualFile) passes to flatMap for each
   * reference.
   */
  private final @NotNull Function<PBXReference, List<PBXBuildFile>> myBuildFilesFunction = ref -> getBuildFilesFor(ref);

  /**
   * A production instance with no seeded ids and no fixed name, so ids are random and the name
   * comes from the bundle directory.
   */
  public PBXProjectFile(@NotNull Project project, @NotNull VirtualFile root, @NotNull VirtualFile pbxProj) {
    this(project, root, pbxProj, null, null);
  }

  public PBXProjectFile(@NotNull final Project project,
                        @NotNull VirtualFile root,
                        @NotNull VirtualFile pbxProj,
                        @Nullable final PbxId currentIdInTests,
                        @Nullable final String projectNameInTests) {
    myProject = project;
    myProjectRoot = root;
    myPBXProjFile = pbxProj;

    // Field initializers, myRWAChecker among them, run before this body, so the new map is bound
    // to a live checker.
    myObjects = createRWAObjectsMap();
    // The user file receives this instance; load and lock handle it together with the project
    // file.
    myUserFile = new PBXUserFile(this);

    // A resolver for project-level settings only: it names no target, configuration, SDK or
    // architectures, and it reports SDK and architecture as overridden.
    myBuildSettingsProvider = new CachingBuildSettingsResolver(project) {
      @Override
      protected @NotNull PBXProjectFile getProjectFile() {
        return PBXProjectFile.this;
      }

      @Override
      protected PBXTarget getTarget() {
        return null;
      }

      @Override
      protected XCBuildConfiguration getBuildConfiguration() {
        return null;
      }

      @Override
      protected AppleSdk getSdk() {
        return null;
      }

      @Override
      protected @Nullable Set<ArchitectureValue> getArchitectures() {
        return null;
      }

      @Override
      protected boolean areSdkAndArchitectureOverridden() {
        return true;
      }
    };

    myCurrentIdInTests = currentIdInTests;
    myPredefinedProjectNameInTests = projectNameInTests;

    // The project-wide trackers are fetched once here and captured by the cached-value provider
    // below.
    final XcodeProjectTrackers projectTrackers = XcodeProjectTrackers.getInstance(myProject);
    // getProjectObject runs only when the value is first computed, so the constructor needs no
    // root object; getTargets has to wait until a parse has set one.
    myTargetsCache = new CachedValueImpl<>(
      () -> new CachedValueProvider.Result<>(
        getProjectObject().getTargets(),
        myTargetCacheTracker,
        projectTrackers.getProjectsTracker(),
        projectTrackers.getBuildSettingsTracker(),
        projectTrackers.getWorkspaceStateTracker(),
        projectTrackers.getTargetsTracker()
      )
    );
  }

  /**
   * Each call returns a new, empty, insertion-ordered map that reports to this file's checker.
   */
  @NotNull
  RWAMap<PbxId, PBXObject> createRWAObjectsMap() {
    return new RWAMap<>(createObjectsMap(), myRWAChecker);
  }

  /**
   * A LinkedHashMap, so iterating the objects follows the order in which they were put, which for
   * a parse is the order the reader produced.
   */
  public static @NotNull LinkedHashMap<PbxId, PBXObject> createObjectsMap() {
    return new LinkedHashMap<>();
  }

  @NotNull
  RWASupport.Checker getRWAChecker() {
    return myRWAChecker;
  }

  /**
   * Prefixes the absolute path of the pbxproj file with the x-xcodeproj scheme.
   */
  @NonNls
  public String getXCodeURL() {
    return "x-xcodeproj:" + myPBXProjFile.getPath();
  }

  @Override
  public void load(@NotNull final ProjectFilesChanges changes) throws IOException {
    boolean isFirstLoading = myProjectObject == null;
    final CharSequence data = loadFile(myPBXProjFile);
    List<Object> oldBS = Collections.emptyList();

    // Example: on the first load this is false, because there is no old model to compare; on a
    // reload where the caller has already flagged build settings it is also false, so the two
    // snapshots are skipped.
    boolean checkBuildSettings = !isFirstLoading && !changes.areBuildSettingsChanged();
    if (checkBuildSettings) {
      oldBS = collectBuildSettingsValues();
    }

    parseProjectText(data);
    myUserFile.load();
    finishLoading();

    if (checkBuildSettings) {
      List<Object> newBS = collectBuildSettingsValues();
      // Equality compares the project's user build settings and a map from configuration id to its
      // declared and xcconfig values, so adding or removing a configuration, or changing any
      // value, counts as a change.
      changes.addBuildSettingsChange(!oldBS.equals(newBS));
    }
  }

  /**
   * Decodes the raw bytes with the file's detected encoding. An invalid file, a directory, or
   * empty decoded content each raise IOException with the reference in the message.
   */
  public static @NotNull CharSequence loadFile(VirtualFile ref) throws IOException {
    if (!ref.isValid() || ref.isDirectory()) {
      throw new IOException("File not found: " + ref);
    }
    CharSequence data = LoadTextUtil.getTextByBinaryPresentation(ref.contentsToByteArray(), ref);
    if (data.isEmpty()) {
      throw new IOException("Project file is empty: " + ref);
    }
    return data;
  }

  @Override
  public void checkCompatibility() throws IncompatibleVersionException {
    // The compatibility string is read only to build the error message; it is "unknown" when the
    // attribute is absent.
    final String xcodeCompatibility = getProjectObject().getString("compatibilityVersion", "unknown");
    // Example: archiveVersion 1 with objectVersion 46 is accepted; 1 with 44, or 2 with 46,
    // throws.
    if (myArchiveVersion != 1 || myObjectVersion < 45) {
      throw new IncompatibleVersionException(
        "Unsupported project format: '" + xcodeCompatibility + "' (archiveVersion = " + myArchiveVersion + ", objectVersion = " + myObjectVersion + ").\n" +
        "Only 'Xcode 3.2' or newer format is supported. Please convert it with Xcode."
      );
    }
  }

  /**
   * The snapshot is a two-element list: the root's user build settings, then a map from
   * configuration id to its declared and xcconfig-declared values.
   */
  private @NotNull List<Object> collectBuildSettingsValues() {
    final Collection<XCBuildConfiguration> configurations = getObjects(XCBuildConfiguration.class);
    // The values are keyed by configuration id in a HashMap, so the comparison in load does not
    // depend on the order of configurations.
    final Map<PbxId, List<Dictionary>> configsMap = new HashMap<>(configurations.size());
    for (XCBuildConfiguration configuration : configurations) {
      configsMap.put(configuration.getId(),
                     Arrays.asList(configuration.getDeclaredBuildSettingValues(),
                                   configuration.getXCConfigBuildSettingValuesProvider().getDeclaredBuildSettingValues()));
    }
    return Arrays.asList(getProjectObject().getUserBuildSettings(), configsMap);
  }

  @TestOnly
  public void parseInTests(@NotNull CharSequence text) throws IOException {
    parseProjectText(text);
    finishLoading();
  }

  /**
   * The text is read into a fresh map first, and the versions are parsed before myObjects is
   * touched, so a reader or number error leaves the previous objects in place.
   */
  private void parseProjectText(@NotNull CharSequence text) throws IOException {
    final LinkedHashMap<PbxId, PBXObject> allObjects = createObjectsMap();
    final PBXDictionary rootObject = PbxReader.readFile(false, text, this, allObjects);
    try {
      // Integer.parseInt throws NumberFormatException for a missing (null) version as well as for
      // a malformed one, so both surface as InvalidSpecException.
      setArchiveVersion(Integer.parseInt(rootObject.getAttribute("archiveVersion", String.class)));
      setObjectVersion(Integer.parseInt(rootObject.getAttribute("objectVersion", String.class)));
    }
    catch (NumberFormatException e) {
      throw new InvalidSpecException(e);
    }

    // The map's contents are replaced in place, so the same wrapper instance stays referenced by
    // this object.
    myObjects.clear();
    myObjects.putAll(allObjects);
    // Caches filled from the previous objects are dropped before anything can read the new ones.
    resetReferencesCache();

    // Setting the root also bumps the target tracker, so the cached target list is taken from the
    // new root.
    setProjectObject(rootObject.resolveNotNullAttribute("rootObject", PBXProject.class));
  }

  /**
   * resolveBaseDir needs the root object set by the parse. Removing orphan build files writes to
   * the model, so resetModified comes after it, and a fresh load does not count as unsaved
   * changes.
   */
  void finishLoading() {
    myBaseDir = resolveBaseDir();
    removeOrphanBuildFiles();
    myRWAChecker.resetModified();
    myUserFile.finishLoading();
  }

  /**
   * A build file is an orphan when it has no file reference id and is not a Swift package product.
   * removeObjects also clears references to orphans held by other objects.
   */
  private void removeOrphanBuildFiles() {
    final List<PBXObject> toRemove = new ArrayList<>();
    for (PBXBuildFile objBuildFile : getObjects(PBXBuildFile.class)) {
      if (objBuildFile.getFileRefId() == null && !isSwiftPackageProductFile(objBuildFile)) {
        toRemove.add(objBuildFile);
      }
    }
    removeObjects(toRemove);
  }

  /**
   * True only when the product reference id resolves to an XCSwiftPackageProductDependency in this
   * file; an id that is missing or unresolved gives false.
   */
  private boolean isSwiftPackageProductFile(@NotNull PBXBuildFile buildFile) {
    final PbxId productRefId = buildFile.getProductRefId();
    return productRefId != null && findById(productRefId) instanceof XCSwiftPackageProductDependency;
  }

  @Override
  public void lock() {
    myRWAChecker.lock();
    myUserFile.lock();
  }

  /**
   * A relative projectDirPath is joined to the project root; for example, root /work/app with
   * "src" becomes /work/app/src. The directory is looked up with a refresh. A blank value, or a
   * path that is not found, falls back to the project root.
   */
  private @NotNull VirtualFile resolveBaseDir() {
    final String projectDirPath = myProjectObject.getString("projectDirPath");
    if (projectDirPath != null && !StringUtil.isEmptyOrSpaces(projectDirPath)) {
      final String path = FileUtil.isAbsolute(projectDirPath) ? projectDirPath : new File(myProjectRoot.getPath(), projectDirPath).getPath();
      final VirtualFile file = StandardFileSystems.local().refreshAndFindFileByPath(path);
      if (file != null) {
        return file;
      }
    }
    return myProjectRoot;
  }

  public @NotNull PBXProjectFileManipulator getManipulator() {
    return getManipulator(true);
  }

  /**
   * Returns a new manipulator on each call; none is cached here.
   */
  public @NotNull PBXProjectFileManipulator getManipulator(boolean isMetaDataUpdatingExpected) {
    return new PBXProjectFileManipulator(this, isMetaDataUpdatingExpected);
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public @NotNull BuildSettingsProvider getBuildSettingsProvider() {
    return myBuildSettingsProvider;
  }

  /**
   * Bumping the tracker makes the cached target list recompute from the new root.
   */
  void setProjectObject(@NotNull PBXProject rootObject) {
    myProjectObject = rootObject;
    myTargetCacheTracker.incModificationCount();
  }

  /**
   * Disabling twice in a row trips the tracker's assertion. The extra bump makes values computed
   * under the previous setting stale.
   */
  void setTargetCacheDisabled(boolean myIsCacheDisabled) {
    myTargetCacheTracker.setDisabled(myIsCacheDisabled);
    myTargetCacheTracker.incModificationCount();
  }

  public @NotNull PBXProject getProjectObject() {
    return myProjectObject;
  }

  public int getArchiveVersion() {
    return myArchiveVersion;
  }

  void setArchiveVersion(int archiveVersion) {
    myArchiveVersion = archiveVersion;
  }

  public int getObjectVersion() {
    return myObjectVersion;
  }

  void setObjectVersion(int objectVersion) {
    myObjectVersion = objectVersion;
  }

  /**
   * Without a test name, the name is that of the bundle directory holding the pbxproj file without
   * its extension; for example, /x/App.xcodeproj/project.pbxproj gives "App".
   */
  @NlsSafe
  public @NotNull String getName() {
    return myPredefinedProjectNameInTests != null ? myPredefinedProjectNameInTests : getXcodeProjFile().getNameWithoutExtension();
  }

  @Override
  public @NotNull VirtualFile getLoadableRootFile() {
    return getXcodeProjFile();
  }

  @Override
  public @NotNull VirtualFile getLoadableDataFile() {
    return getPBXProjFile();
  }

  public @NotNull VirtualFile getPBXProjFile() {
    return myPBXProjFile;
  }

  /**
   * The parent directory of the pbxproj file, which is what getName, the user and shared data
   * directories, and getLoadableRootFile build on.
   */
  public @NotNull VirtualFile getXcodeProjFile() {
    return myPBXProjFile.getParent();
  }

  public @NotNull VirtualFile getBaseDir() {
    return myBaseDir;
  }

  public @NotNull String getXcodeProjFileName() {
    return getXcodeProjFile().getName();
  }

  @Override
  public @NotNull File getContainerBaseDir() {
    return new File(getBaseDir().getPath());
  }

  @Override
  public @NotNull File getUserDataDir() {
    return XCContainer.Helper.getUserDataDir(getXcodeProjFile());
  }

  @Override
  public @NotNull File getSharedDataDir() {
    return XCContainer.Helper.getSharedDataDir(getXcodeProjFile());
  }

  public @NotNull PBXUserFile getUserFile() {
    return myUserFile;
  }

  /**
   * Only a seeded id combined with unit-test mode gives the deterministic sequence; any other case
   * draws a new unique id.
   */
  public @NotNull PbxId generateNextId() {
    if (myCurrentIdInTests != null && ApplicationManager.getApplication().isUnitTestMode()) {
      // in tests uses explicitly set in test code sequence of ids, to make results deterministic
      myCurrentIdInTests = myCurrentIdInTests.nextUniqueId();
      return myCurrentIdInTests;
    }
    else {
      return PbxId.newUniqueId();
    }
  }

  @TestOnly
  public void setCurrentIdInTests(@Nullable PbxId id) {
    myCurrentIdInTests = id;
  }

  public @NotNull Collection<PBXObject> getObjects() {
    return getObjects(null);
  }

  /**
   * A null class returns every object, wrapped as unmodifiable. A given class fills a new list
   * through isInstance, so subclasses match as well.
   */
  public @NotNull <T extends PBXObject> Collection<T> getObjects(@Nullable Class<T> clazz) {
    if (clazz == null) {
      //noinspection unchecked
      return (Collection<T>)Collections.unmodifiableCollection(myObjects.values());
    }

    final List<T> result = new SmartList<>();
    for (PBXObject object : myObjects.values()) {
      if (clazz.isInstance(object)) {
        result.add((T)object);
      }
    }
    return Collections.unmodifiableCollection(result);
  }

  /**
   * Scans the direct values of each candidate object for an ObjectReference carrying the id. The
   * inner loop does not stop at the first hit, so an object holding two matching values appears
   * twice. A null id gives an empty list.
   */
  public @NotNull <T extends PBXObject> Collection<T> getObjectsReferencing(@Nullable PbxId id, @Nullable Class<T> clazz) {
    if (id == null) {
      return Collections.emptyList();
    }
    final List<T> result = new SmartList<>();
    for (T object : getObjects(clazz)) {
      for (Object value : object.values()) {
        if (value instanceof ObjectReference && id.equals(((ObjectReference)value).getId())) {
          result.add(object);
        }
      }
    }
    return Collections.unmodifiableCollection(result);
  }


  /**
   * A null id returns null without a lookup.
   */
  public @Nullable PBXObject findById(@Nullable PbxId id) {
    return id != null ? myObjects.get(id) : null;
  }

  /**
   * Existing ids are sorted with PbxId.COMPARATOR, and each gets the next id after top; top is a
   * new random id when null. For example, with sorted ids [A, B] and top T, A becomes T.next and B
   * becomes T.next.next. Each object's references are then rewritten through the old-to-new map,
   * and the caches, which are keyed by id, are reset.
   */
  public void regenerateIds(@Nullable PbxId top) {
    final TreeSet<PbxId> sorted = new TreeSet<>(PbxId.COMPARATOR);
    final Map<PbxId, PbxId> map = new HashMap<>();

    sorted.addAll(myObjects.keySet());
    if (top == null) {
      top = PbxId.newUniqueId();
    }

    // The loop iterates the sorted copy, so objects can be removed from and re-put into myObjects
    // while it runs.
    for (PbxId oldId : sorted) {
      top = top.nextUniqueId();
      PBXObject object = myObjects.remove(oldId);
      object.setId(top);
      myObjects.put(top, object);
      map.put(oldId, top);
    }
    for (PBXObject object : myObjects.values()) {
      object.convertReferences(map.keySet(), id -> map.get(id));
    }
    resetReferencesCache();
  }

  /**
   * Needs write access, and the object must still carry PbxId.NONE, that is, not yet be added to a
   * file. Ids are generated until one is unused. Under the cache lock, only caches that are
   * already built are patched; unbuilt ones will see the object when they are first built.
   */
  void addObject(@NotNull PBXObject object, @Nullable PBXGroup group) {
    myRWAChecker.checkWrite();

    // Any id other than NONE means the object already belongs to a file, and adding it is rejected
    // with its debug string.
    if (object.getId() != PbxId.NONE) {
      throw new RuntimeException("Cannot add already added object:\n" + object.getDebugString());
    }

    PbxId id;
    do {
      id = generateNextId();
    }
    while (myObjects.containsKey(id));
    object.setId(id);
    myObjects.put(id, object);

    synchronized (myCacheLock) {
      if (object instanceof PBXReference) {
        final PBXReference ref = (PBXReference)object;
        if (group != null) {
          // The child is appended before the parent map is patched, so a parent map built later
          // also finds it in the group's children.
          group.appendChild(ref.createReference());
        }

        if (ref.isLinkedProject()) {
          // Nulling the list makes getDirectlyLinkedProjects collect it again on its next call.
          myCache.myDirectlyLinkedProjects = null;
        }

        // Patched only if the parent map already exists; an unbuilt map picks up the new child
        // from the group when it is first built.
        if (myCache.myReferenceToParentGroupMap != null && group != null) {
          myCache.myReferenceToParentGroupMap.put(ref, group);
        }

        VirtualFile resolvedFile = null;
        // The file is resolved, with a refresh, only when the file caches exist; otherwise the
        // next buildReferenceCaches resolves every reference anyway.
        if (myCache.myFileCachesBuilt) {
          resolvedFile = ref.refreshAndFindFile();
        }

        if (myCache.myFileCachesBuilt) {
          addRefToCaches(ref, resolvedFile, myCache.myReferences, myCache.myFileReferences, myCache.myLocalSwiftPackageReferences,
                         myCache.myRemoteSwiftPackageReferences, myCache.myAllProjectFiles, myCache.myReferenceToCacheEntryMap,
                         myCache.myPathToReferencesMap, myCache.myFileToReferencesMap, myCache.myFileNameToFileMap,
                         myCache.myFileToAssociatedFilesMap, myCache.myFileToAssociatedRootMap, myCache.myFileRefTree, myCache.mySynchronizedRootsTree);
        }
      }
      // Placed outside the reference branch, so adding a target or a build configuration also
      // invalidates the target lookups.
      resetTargetConfigCachesOnChange(object);
    }
  }

  /**
   * Called under myCacheLock. A target changes the target list itself, so the tracker is bumped; a
   * configuration changes only the config and name lookups, so just those two maps are dropped.
   */
  private void resetTargetConfigCachesOnChange(@NotNull PBXObject object) {
    if (object instanceof PBXTarget) {
      myTargetCacheTracker.incModificationCount();
      myCache.myConfigToTargetMap = null;
      myCache.myNameToTargetMap = null;
    }
    else if (object instanceof XCBuildConfiguration) {
      myCache.myConfigToTargetMap = null;
      myCache.myNameToTargetMap = null;
    }
  }

  /**
   * Records that buildFile, which points at fileRef, now belongs to targetPhase of target. Each of
   * the three build-file maps is patched only if it is already built, with myBuildFilesCacheLock
   * held.
   */
  void updateBuildFile(@NotNull PBXReference fileRef, @NotNull PBXBuildFile buildFile, @NotNull PBXTarget target, @NotNull PBXBuildPhase targetPhase) {
    synchronized (myBuildFilesCacheLock) {
      RWAMap<PbxId, List<PBXBuildFile>> map = myBuildFilesCache.myReferenceIdToBuildFilesMap;
      if (map != null) {
        List<PBXBuildFile> buildFiles = map.get(fileRef.getId());
        if (buildFiles == null) {
          // A new list is wrapped in RWAList at once, because this map has already been published
          // to readers.
          map.put(fileRef.getId(), buildFiles = new RWAList<>(new SmartList<>(), myRWAChecker));
        }
        buildFiles.add(buildFile);
      }

      final RWAMap<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> idToTargetsAndConfigs = myBuildFilesCache.myReferenceIdToTargetsAndConfigsMap;
      if (idToTargetsAndConfigs != null) {
        // An existing entry is taken out and rebuilt in the order of getTargets, so targets and
        // their configurations stay in project order. For example, with entry [T2], new target T1
        // and project order [T1, T2, T3], the rebuilt entry is [T1, T2] followed by their
        // configurations.
        final Pair<List<PBXTarget>, List<XCBuildConfiguration>> pair = idToTargetsAndConfigs.remove(fileRef.getId());
        if (pair != null) {
          final Set<PBXTarget> targets = new HashSet<>(pair.first);
          for (PBXTarget cl : getTargets(null)) {
            if (cl == target || targets.contains(cl)) {
              // The rebuilt lists are created unwrapped because linkedLists is false; the put
              // below wraps them in RWA lists.
              addRefTarget(fileRef, cl, cl.getBuildConfigurations(), idToTargetsAndConfigs, false);
            }
          }
          idToTargetsAndConfigs.put(fileRef.getId(), wrapInRWALists(idToTargetsAndConfigs.get(fileRef.getId())));
        }
        else {
          // With no entry yet, addRefTarget wraps the new lists itself, because linkedLists is
          // true.
          addRefTarget(fileRef, target, target.getBuildConfigurations(), idToTargetsAndConfigs, true);
        }
      }

      final RWAMap<PBXBuildFile, Pair<PBXTarget, PBXBuildPhase>> buildFileToTargetAndPhase = myBuildFilesCache.myBuildFileToTargetAndPhase;
      if (buildFileToTargetAndPhase != null) {
        buildFileToTargetAndPhase.put(buildFile, Pair.create(target, targetPhase));
      }
    }
  }

  /**
   * Collects the ids of the removed objects, including the build files of any removed reference,
   * then clears references to all of them in each remaining object.
   */
  void removeObjects(@NotNull Collection<? extends PBXObject> removed) {
    final Set<PbxId> removedObjectIds = new HashSet<>();

    collectRemovedObjects(removed, removedObjectIds);

    // Maps every removed id to null, so the references that point at removed objects are cleared.
    final Function<PbxId, PbxId> converter = __ -> null;
    for (PBXObject object : myObjects.values()) {
      object.convertReferences(removedObjectIds, converter);
    }
  }

  /**
   * @param removed - collection of objects to remove
   * @param removedObjectIds - an output set where ids of removed objects are stored
   */
  private void collectRemovedObjects(Collection<? extends PBXObject> removed, Set<PbxId> removedObjectIds) {
    // Write access is checked before anything is detached.
    myRWAChecker.checkWrite();

    final Set<PbxId> removedRefIds = new HashSet<>();

    for (PBXObject object : removed) {
      final PbxId id = object.getId();
      doRemoveObject(id, removedObjectIds, removedRefIds);
    }
    // Build files pointing at removed references are detached only after all direct removals,
    // using the reference ids gathered in the loop.
    doRemoveBuildFilesForReferences(removedRefIds, removedObjectIds);
  }

  /**
   * If the id is not in the map, the method returns without touching any cache; the id is still
   * recorded as removed. Both locks are taken in the same order as in resetReferencesCache.
   */
  private void doRemoveObject(@NotNull PbxId id, @NotNull Set<PbxId> removedObjectIds, @NotNull Set<PbxId> removedRefIds) {
    PBXObject removedObject = detachObjectById(id, removedObjectIds);
    if (removedObject == null) return;

    synchronized (myCacheLock) {
      synchronized (myBuildFilesCacheLock) {
        if (removedObject instanceof PBXReference) {
          final PBXReference ref = (PBXReference)removedObject;
          removedRefIds.add(id);

          if (ref.isLinkedProject()) {
            myCache.myDirectlyLinkedProjects = null;
          }

          removeRefFromCaches(ref);
        }
        else if (removedObject instanceof PBXBuildFile && myBuildFilesCache.myBuildFileCacheBuilt) {
          final RWAMap<PbxId, List<PBXBuildFile>> referenceIdToBuildFilesMap = this.myBuildFilesCache.myReferenceIdToBuildFilesMap;
          final RWAMap<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> referenceIdToTargetsAndConfigsMap = this.myBuildFilesCache.myReferenceIdToTargetsAndConfigsMap;

          final PBXTarget target;
          // The target of the build file is taken from the build-file map, and its entry is
          // removed in the same step.
          final Pair<PBXTarget, PBXBuildPhase> targetAndPhase = myBuildFilesCache.myBuildFileToTargetAndPhase.remove(removedObject);
          if (targetAndPhase != null) {
            target = targetAndPhase.first;
          }
          else {
            target = null;
          }

          final PBXBuildFile buildFile = (PBXBuildFile)removedObject;
          final PbxId fileRefId = buildFile.getFileRefId();
          final List<PBXBuildFile> fileRefBuildFiles = referenceIdToBuildFilesMap.get(fileRefId);
          if (fileRefBuildFiles != null) {
            // When the last build file for a reference goes, the whole entry is dropped, so
            // getBuildFilesFor returns an empty list for it.
            fileRefBuildFiles.remove(buildFile);
            if (fileRefBuildFiles.isEmpty()) {
              referenceIdToBuildFilesMap.remove(fileRefId);
            }
          }

          if (target != null) {
            final Pair<List<PBXTarget>, List<XCBuildConfiguration>> listPair = referenceIdToTargetsAndConfigsMap.get(fileRefId);
            if (listPair != null) {
              // List.remove drops only the first equal target, so a target that uses the reference
              // in two phases still lists it once afterwards. When a target remains, only the
              // removed target's configurations are taken out.
              listPair.first.remove(target);
              if (listPair.first.isEmpty()) {
                referenceIdToTargetsAndConfigsMap.remove(fileRefId);
              }
              else {
                listPair.second.removeAll(target.getBuildConfigurations());
              }
            }
          }
        }

        // Runs for every removed object type, so removing targets and configurations also
        // invalidates the target lookups.
        resetTargetConfigCachesOnChange(removedObject);
      }
    }
  }

  /**
   * Records the id even when nothing is stored under it, so callers can clear references by id.
   */
  private PBXObject detachObjectById(PbxId id, Set<PbxId> removedObjectIds) {
    removedObjectIds.add(id);
    return myObjects.remove(id);
  }

  /**
   * When the build-file cache is built, its maps give the build files of each removed reference
   * directly and are cleaned at the same time. Otherwise every build file is scanned by its file
   * reference id. In both paths the build files are detached and their ids recorded.
   */
  private void doRemoveBuildFilesForReferences(@NotNull Set<PbxId> removedRefIds, @NotNull Set<PbxId> removedObjectIds) {
    if (removedRefIds.isEmpty()) {
      return;
    }

    synchronized (myBuildFilesCacheLock) {
      final Map<PbxId, List<PBXBuildFile>> referenceIdToBuildFilesMap = this.myBuildFilesCache.myReferenceIdToBuildFilesMap;
      if (referenceIdToBuildFilesMap != null) {
        final RWAMap<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> referenceIdToTargetsAndConfigsMap = this.myBuildFilesCache.myReferenceIdToTargetsAndConfigsMap;
        final RWAMap<PBXBuildFile, Pair<PBXTarget, PBXBuildPhase>> buildFileToTargetAndPhase = myBuildFilesCache.myBuildFileToTargetAndPhase;

        for (PbxId id : removedRefIds) {
          referenceIdToTargetsAndConfigsMap.remove(id);
          final List<PBXBuildFile> fileRefBuildFiles = referenceIdToBuildFilesMap.remove(id);
          if (fileRefBuildFiles != null) {
            for (PBXBuildFile buildFile : fileRefBuildFiles) {
              buildFileToTargetAndPhase.remove(buildFile);

              detachObjectById(buildFile.getId(), removedObjectIds);
            }
          }
        }
      }
      else {
        for (PBXBuildFile buildFile : getObjects(PBXBuildFile.class)) {
          if (removedRefIds.contains(buildFile.getFileRefId())) {
            detachObjectById(buildFile.getId(), removedObjectIds);
          }
        }
      }
    }
  }

  /**
   * The keys of the counting map: a file stays listed while at least one reference or associated
   * root still counts it.
   */
  public Collection<VirtualFile> getFiles() {
    buildReferenceCaches();
    return Collections.unmodifiableCollection(myCache.myAllProjectFiles.keySet());
  }

  public Collection<PBXReference> getAllReferences() {
    buildReferenceCaches();
    return Collections.unmodifiableCollection(myCache.myReferences);
  }

  public Collection<PBXFileReference> getFileReferences() {
    buildReferenceCaches();
    return Collections.unmodifiableCollection(myCache.myFileReferences);
  }

  public Collection<XCLocalSwiftPackageReference> getLocalSwiftPackageReferences() {
    buildReferenceCaches();
    // Returns an empty list if the set is null, and an unmodifiable view of the set otherwise.
    return myCache.myLocalSwiftPackageReferences == null ? Collections.emptyList() : Collections.unmodifiableCollection(myCache.myLocalSwiftPackageReferences);
  }

  public Collection<XCRemoteSwiftPackageReference> getRemoteSwiftPackageReferences() {
    buildReferenceCaches();
    return myCache.myRemoteSwiftPackageReferences == null ? Collections.emptyList() : Collections.unmodifiableCollection(myCache.myRemoteSwiftPackageReferences);
  }

  /**
   * Returns local file system roots whose nested files are implicitly associated with specific {@link PBXReference}s,
   * such as asset catalogs, directory references and .xcdatamodel packages.
   * Only the root directories are returned, not the associated files.
   */
  public Collection<VirtualFile> getAssociatedFileRoots() {
    buildReferenceCaches();
    return Collections.unmodifiableCollection(myCache.myFileToAssociatedRootMap.keySet());
  }

  /**
   * Builds the reference caches first when needed.
   */
  public FileRefTree getFileRefTree() {
    buildReferenceCaches();
    return myCache.myFileRefTree;
  }

  public SynchronizedRootsTree getSynchronizedRootsTree() {
    buildReferenceCaches();
    return myCache.mySynchronizedRootsTree;
  }

  public Map<VirtualFile, List<PBXTarget>> getSynchronizedFileToTargetsMap() {
    buildReferenceCaches();
    return myCache.mySynchronizedFileToTargetsMap;
  }

  public Map<PBXTarget, List<VirtualFile>> getTargetToSynchronizedFilesMap() {
    buildReferenceCaches();
    return myCache.myTargetToSynchronizedFilesMap;
  }

  public Map<VirtualFile, List<Pair<PBXTarget, String>>> getSynchronizedFileToCompilerArgumentsMap() {
    buildReferenceCaches();
    return myCache.mySynchronizedFileToCompilerArgumentsMap;
  }

  /**
   * A null file gives false without building the caches.
   */
  public boolean containsFile(@Nullable VirtualFile file) {
    return file != null && getFiles().contains(file);
  }

  /**
   * Matches the simple file name, so several files in different directories can share one name.
   */
  public @NotNull List<VirtualFile> findFilesByName(@Nullable String name) {
    final List<VirtualFile> list = name == null ? null : getFileNameToFilesMap().get(name);
    return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
  }

  /**
   * Keys are the NIO paths of resolved files, so a reference whose file was never found is not
   * reachable by path.
   */
  public @NotNull List<PBXReference> findReferences(@Nullable Path path) {
    final List<PBXReference> list = path == null ? null : getPathToReferencesMap().get(path);
    return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
  }

  public @NotNull List<PBXReference> findReferences(@Nullable VirtualFile file) {
    final List<PBXReference> list = file == null ? null : getFileToReferencesMap().get(file);
    return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
  }

  public @NotNull <T extends PBXTarget> List<T> getTargets(@Nullable Class<T> cl) {
    return selectTargets(myTargetsCache.getValue(), cl);
  }

  /**
   * Targets from synchronized-root membership come first, then the targets of each reference to
   * the file. The two parts are concatenated without removing duplicates, so a target found both
   * ways appears twice.
   */
  public @NotNull <T extends PBXTarget> List<T> getTargetsFor(@Nullable VirtualFile file, @Nullable Class<T> cl, boolean includeEffectiveDependencies) {
    return ContainerUtil.concat(
      selectTargets(findSynchronizedTargets(file), cl),
      ContainerUtil.flatMap(findReferences(file), ref -> getTargetsFor(includeEffectiveDependencies ? PBXReference.effectiveTargetMember(ref) : ref, cl))
    );
  }

  private List<PBXTarget> findSynchronizedTargets(@Nullable VirtualFile file) {
    return getSynchronizedFileToTargetsMap().getOrDefault(file, Collections.emptyList());
  }

  /**
   * Looked up through the build-file cache, so a reference that no build phase uses yields an
   * empty list.
   */
  public @NotNull <T extends PBXTarget> List<T> getTargetsFor(@Nullable PBXReference ref, @Nullable Class<T> cl) {
    Pair<List<PBXTarget>, List<XCBuildConfiguration>> listPair = ref == null ? null : getRefIdToTargetsAndConfigsMap().get(ref.getId());
    if (listPair == null) {
      return Collections.emptyList();
    }

    return selectTargets(listPair.first, cl);
  }

  /**
   * A null class returns the given list itself, unwrapped. Otherwise a new unmodifiable list holds
   * the targets that match through isInstance.
   */
  static @NotNull <T extends PBXTarget> List<T> selectTargets(@NotNull List<PBXTarget> all, @Nullable Class<T> clazz) {
    if (clazz == null) {
      return (List<T>)all;
    }
    final List<T> result = new SmartList<>();
    for (PBXTarget cl : all) {
      if (clazz.isInstance(cl)) {
        result.add((T)cl);
      }
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * The name map is built at most once through double-checked locking on myCacheLock, and it is
   * dropped again whenever a target or configuration is added or removed. With no class, the first
   * target of that name is returned; otherwise, the first one that is an instance of the class.
   */
  public @Nullable <T extends PBXTarget> T findTarget(@Nullable String name, @Nullable Class<T> clazz) {
    if (name == null) {
      return null;
    }

    // The volatile field is read once into a local, so the check and the lookup use the same map
    // even if a reset happens in between.
    MostlySingularMultiMap<String, PBXTarget> map = myCache.myNameToTargetMap;
    if (map == null) {
      synchronized (myCacheLock) {
        map = myCache.myNameToTargetMap;
        if (map == null) {
          map = new MostlySingularMultiMap<>();
          for (PBXTarget target : getTargets(null)) {
            map.add(target.getName(), target);
          }
          myCache.myNameToTargetMap = map;
        }
      }
    }
    final Iterable<PBXTarget> targets = map.get(name);
    if (clazz == null) {
      return (T)CollectionsKt.firstOrNull(targets);
    }
    return ContainerUtil.findInstance(targets, clazz);
  }

  /**
   * A configuration-to-targets map is built lazily under the same double-checked pattern and
   * dropped in the same cases as the name map. A null configuration gives an empty list.
   */
  public @NotNull List<PBXTarget> findTargetsFor(@Nullable XCBuildConfiguration cfg) {
    if (cfg == null) {
      return Collections.emptyList();
    }
    MostlySingularMultiMap<XCBuildConfiguration, PBXTarget> map = myCache.myConfigToTargetMap;
    if (map == null) {
      synchronized (myCacheLock) {
        map = myCache.myConfigToTargetMap;
        if (map == null) {
          map = new MostlySingularMultiMap<>();
          for (PBXTarget target : getTargets(null)) {
            for (XCBuildConfiguration configuration : target.getBuildConfigurations()) {
              map.add(configuration, target);
            }
          }
          myCache.myConfigToTargetMap = map;
        }
      }
    }
    return (List<PBXTarget>)map.get(cfg);
  }

  /**
   * Returns the first native target whose product reference matches. It tests, in order: equality
   * of the references, then the same resolved file, then equal resolved paths, all through the
   * given settings provider. Targets with no product reference are skipped.
   */
  public @Nullable PBXNativeTarget findTargetForProduct(@NotNull final PBXReference productFileRef, @Nullable final BuildSettingsProvider buildSettingsProvider) {
    return ContainerUtil.find(getTargets(PBXNativeTarget.class), cl -> {
      final PBXFileReference productReference = cl.getProductReference();
      if (productReference == null) {
        return false;
      }

      if (productFileRef.equals(productReference)) {
        return true;
      }

      final VirtualFile productFile = productFileRef.findFile(buildSettingsProvider);
      if (productFile != null) {
        if (productFile.equals(productReference.findFile(buildSettingsProvider))) {
          return true;
        }
      }

      final String genProductFilePath = productFileRef.resolvePath(buildSettingsProvider);
      return genProductFilePath != null &&
             FileUtil.pathsEqual(genProductFilePath, productReference.resolvePath(buildSettingsProvider));
    });
  }

  /**
   * Collects the build files of every reference that resolves to this file.
   */
  public @NotNull List<PBXBuildFile> getBuildFilesFor(@Nullable VirtualFile file) {
    return ContainerUtil.flatMap(findReferences(file), myBuildFilesFunction);
  }

  public @NotNull List<PBXBuildFile> getBuildFilesFor(@Nullable PBXReference fileRef) {
    List<PBXBuildFile> buildFiles = fileRef == null ? null : getBuildFilesMap().get(fileRef.getId());
    return buildFiles == null ? Collections.emptyList() : Collections.unmodifiableList(buildFiles);
  }

  /**
   * Returns null for a null target or for a target not in the cache, and the cached unmodifiable
   * set otherwise.
   */
  public @Unmodifiable @Nullable Collection<AppleFileType> getTargetSourceFileTypes(@Nullable PBXTarget target) {
    return target == null ? null : getTargetToSourceFileTypesMap().get(target);
  }

  /**
   * Returns null for a build file that no target's phases list.
   */
  public @Nullable Pair<PBXTarget, PBXBuildPhase> getTargetAndPhase(@Nullable PBXBuildFile buildFile) {
    return buildFile == null ? null : getBuildFileToTargetMap().get(buildFile);
  }

  private @NotNull RWAMap<Path, List<PBXReference>> getPathToReferencesMap() {
    buildReferenceCaches();
    return myCache.myPathToReferencesMap;
  }

  private @NotNull RWAMap<VirtualFile, List<PBXReference>> getFileToReferencesMap() {
    buildReferenceCaches();
    return myCache.myFileToReferencesMap;
  }

  private @NotNull RWAMap<String, List<VirtualFile>> getFileNameToFilesMap() {
    buildReferenceCaches();
    return myCache.myFileNameToFileMap;
  }

  /**
   * Double-checked on myFileCachesBuilt. Everything is filled into local plain collections first,
   * then published as RWA-wrapped fields. The flag is set last, so a reader that sees it true also
   * sees every field.
   */
  private void buildReferenceCaches() {
    myRWAChecker.checkRead();

    if (!myCache.myFileCachesBuilt) {
      synchronized (myCacheLock) {
        if (!myCache.myFileCachesBuilt) {
          final Set<PBXReference> allRefsCache = new HashSet<>();
          final Set<PBXFileReference> allFileRefsCache = new HashSet<>();
          final Set<XCLocalSwiftPackageReference> localSwiftPackageRefs = new HashSet<>();
          final Set<XCRemoteSwiftPackageReference> remoteSwiftPackageRefs = new HashSet<>();
          final Map<PBXReference, ReferenceCacheEntry> refToCacheEntryCache = new HashMap<>();
          final Map<Path, List<PBXReference>> pathToRefsCache = new HashMap<>();
          final Map<VirtualFile, List<PBXReference>> fileToRefsCache = new HashMap<>();
          final Map<String, List<VirtualFile>> nameToFileCache = new HashMap<>();
          final Map<VirtualFile, Integer> allFiles = new LinkedHashMap<>();
          final Map<VirtualFile, Collection<VirtualFile>> assocFilesMapCache = new HashMap<>();
          final Map<VirtualFile, List<PBXReference>> assocFileRootsCache = new HashMap<>();
          final FileRefTree fileRefTree = new FileRefTree();
          final SynchronizedRootsTree synchronizedRootsTree = new SynchronizedRootsTree();

          // References are resolved here with findFile, without a refresh; addObject resolves a
          // single new reference with refreshAndFindFile.
          for (PBXReference ref : getObjects(PBXReference.class)) {
            addRefToCaches(ref, ref.findFile(), allRefsCache, allFileRefsCache, localSwiftPackageRefs, remoteSwiftPackageRefs,
                           allFiles, refToCacheEntryCache, pathToRefsCache, fileToRefsCache, nameToFileCache,
                           assocFilesMapCache, assocFileRootsCache, fileRefTree, synchronizedRootsTree);
          }

          final Map<VirtualFile, List<PBXTarget>> fileToTargetMap = new HashMap<>();
          final Map<PBXTarget, List<VirtualFile>> targetToFileMap = new HashMap<>();
          final Map<VirtualFile, List<Pair<PBXTarget, String>>> fileToCompilerArgumentsMap = new HashMap<>();
          // Synchronized roots are processed after all references, because they add to the file
          // and name maps filled above, and they need the target list.
          processSynchronizedRoots(nameToFileCache, allFiles, fileToTargetMap, targetToFileMap, fileToCompilerArgumentsMap);

          myCache.myAllProjectFiles = new RWAMap<>(allFiles, myRWAChecker);
          myCache.myReferences = new RWASet<>(allRefsCache, myRWAChecker);
          myCache.myReferenceToCacheEntryMap = new RWAMap<>(refToCacheEntryCache, myRWAChecker);
          myCache.myFileReferences = new RWASet<>(allFileRefsCache, myRWAChecker);
          myCache.myLocalSwiftPackageReferences = new RWASet<>(localSwiftPackageRefs, myRWAChecker);
          myCache.myRemoteSwiftPackageReferences = new RWASet<>(remoteSwiftPackageRefs, myRWAChecker);
          myCache.myPathToReferencesMap = new RWAMap<>(pathToRefsCache, myRWAChecker);
          myCache.myFileToReferencesMap = new RWAMap<>(fileToRefsCache, myRWAChecker);
          myCache.myFileNameToFileMap = new RWAMap<>(nameToFileCache, myRWAChecker);
          myCache.myFileToAssociatedFilesMap = new RWAMap<>(assocFilesMapCache, myRWAChecker);
          myCache.myFileToAssociatedRootMap = new RWAMap<>(assocFileRootsCache, myRWAChecker);
          myCache.myFileRefTree = fileRefTree;
          myCache.mySynchronizedRootsTree = synchronizedRootsTree;

          myCache.mySynchronizedFileToTargetsMap = new RWAMap<>(fileToTargetMap, myRWAChecker);
          myCache.myTargetToSynchronizedFilesMap = new RWAMap<>(targetToFileMap, myRWAChecker);
          myCache.mySynchronizedFileToCompilerArgumentsMap = new RWAMap<>(fileToCompilerArgumentsMap, myRWAChecker);

          // Set only after every field is assigned; the unsynchronized checks read this flag
          // before using any field.
          myCache.myFileCachesBuilt = true;
        }
      }
    }
  }

  /**
   * Adds the reference to each type set it fits. A resolved file also feeds the name, path, file
   * and counting maps and, for associated roots, a walk of the directory tree. The stored entry
   * records exactly the file and path used, so removeRefFromCaches undoes this addition even if
   * the reference would resolve differently later.
   */
  private static void addRefToCaches(@NotNull PBXReference ref,
                                     @Nullable VirtualFile resolvedFile,
                                     @NotNull Set<PBXReference> allRefsCache,
                                     @NotNull Set<PBXFileReference> allFileRefsCache,
                                     @NotNull Set<XCLocalSwiftPackageReference> localSwiftPackageRefs,
                                     @NotNull Set<XCRemoteSwiftPackageReference> remoteSwiftPackageRefs,
                                     @NotNull Map<VirtualFile, Integer> allFiles,
                                     @NotNull Map<PBXReference, ReferenceCacheEntry> refToCacheEntryCache,
                                     @NotNull Map<Path, List<PBXReference>> pathToRefsCache,
                                     @NotNull Map<VirtualFile, List<PBXReference>> fileToRefsCache,
                                     @NotNull Map<String, List<VirtualFile>> nameToFileCache,
                                     @NotNull Map<VirtualFile, Collection<VirtualFile>> assocFilesMapCache,
                                     @NotNull Map<VirtualFile, List<PBXReference>> assocFileRootsCache,
                                     @NotNull FileRefTree fileRefTree,
                                     @NotNull SynchronizedRootsTree synchronizedRootsTree) {
    allRefsCache.add(ref);
    if (ref instanceof PBXFileReference) {
      allFileRefsCache.add((PBXFileReference)ref);
    }
    if (ref instanceof XCLocalSwiftPackageReference) {
      localSwiftPackageRefs.add((XCLocalSwiftPackageReference)ref);
    }
    if (ref instanceof XCRemoteSwiftPackageReference) {
      remoteSwiftPackageRefs.add((XCRemoteSwiftPackageReference)ref);
    }

    if (resolvedFile != null) {
      addToNameToFileMap(nameToFileCache, resolvedFile);
      addToPathToRefMap(pathToRefsCache, ref, resolvedFile);
      addToFileToRefMap(fileToRefsCache, allFiles, ref, resolvedFile);
      handleAssociatedRootAddition(ref, resolvedFile, allFiles, assocFileRootsCache, assocFilesMapCache, fileRefTree);
    }

    // An unresolved reference still enters the file-ref tree under the path it resolves to, for
    // example a file reference whose file is missing on disk; it is skipped only when no path can
    // be resolved.
    final String path = resolvedFile == null ? ref.resolvePath() : resolvedFile.getPath();
    if (path != null) {
      if (ref instanceof PBXFileSystemSynchronizedRootGroup) {
        synchronizedRootsTree.registerRoot(path, (PBXFileSystemSynchronizedRootGroup)ref);
      }
      fileRefTree.addReference(path, ref);
    }
    refToCacheEntryCache.put(ref, new ReferenceCacheEntry(resolvedFile, path));
  }

  /**
   * For each synchronized root group, the owning targets are those whose synchronized groups
   * contain it. A group whose folder is not found is skipped. The exception maps are built first,
   * then the folder is walked recursively by a visitor that receives all the output maps.
   */
  private void processSynchronizedRoots(@NotNull Map<String, List<VirtualFile>> nameToFile,
                                        @NotNull Map<VirtualFile, Integer> allFiles,
                                        @NotNull Map<VirtualFile, List<PBXTarget>> fileToTargetMap,
                                        @NotNull Map<PBXTarget, List<VirtualFile>> targetToFileMap,
                                        @NotNull Map<VirtualFile, List<Pair<PBXTarget, String>>> fileToCompilerArgumentsMap) {
    getObjects(PBXFileSystemSynchronizedRootGroup.class).forEach(
      group -> {
        final Set<PBXTarget> owningTargets = CollectionsKt.toSet(
          CollectionsKt.filter(getTargets(PBXTarget.class), t -> t.getSynchronizedGroups().contains(group)));
        final VirtualFile vf = group.findFile();
        if (vf == null) return;

        final Map<String, List<PBXTarget>> excludedPaths = new HashMap<>();
        final Map<String, List<PBXTarget>> reassignedPaths = new HashMap<>();
        final Map<String, List<Pair<PBXTarget, String>>> compilerArgumentsMap = new HashMap<>();

        buildExclusionAndReassignmentMaps(group, owningTargets, excludedPaths, reassignedPaths, compilerArgumentsMap);

        VfsUtilCore.visitChildrenRecursively(vf, new PBXProjectFileClosure2(this, new VirtualFileVisitor.Option[0], vf, excludedPaths,
                                                                            reassignedPaths, owningTargets, compilerArgumentsMap,
                                                                            fileToCompilerArgumentsMap, fileToTargetMap, targetToFileMap,
                                                                            allFiles, nameToFile));
      }
    );
  }

  /**
   * Only exception sets with a target count. Compiler flags are recorded per relative path
   * together with that target. A membership exception goes into excludedPaths when the target owns
   * the group, and into reassignedPaths when it does not.
   */
  private static void buildExclusionAndReassignmentMaps(@NotNull PBXFileSystemSynchronizedRootGroup group,
                                                        @NotNull Set<PBXTarget> owningTargets,
                                                        @NotNull Map<String, List<PBXTarget>> excludedPaths,
                                                        @NotNull Map<String, List<PBXTarget>> reassignedPaths,
                                                        @NotNull Map<String, List<Pair<PBXTarget, String>>> compilerArgumentsMap) {
    group.getExceptionSets().forEach(set -> {
      final PBXTarget target = set.getTarget();
      if (target == null) return;

      Map<String, String> compilerArgsByRelativePath = set.getAdditionalCompilerFlagsByRelativePath();
      compilerArgsByRelativePath.forEach((relativePath, args) -> {
        addToListMap(compilerArgumentsMap, relativePath, Pair.create(target, args));
      });

      List<String> membershipExceptions = set.getMembershipExceptions();
      if (owningTargets.contains(target)) {
        membershipExceptions.forEach(path -> {
          addToListMap(excludedPaths, path, target);
        });
      }
      else {
        membershipExceptions.forEach(path -> {
          addToListMap(reassignedPaths, path, target);
        });
      }
    });
  }

  /**
   * Undoes addRefToCaches using the file and path stored for the reference, not a fresh
   * resolution. The parent map is cleaned even when the file caches were never built.
   */
  private void removeRefFromCaches(@NotNull PBXReference ref) {
    if (myCache.myFileCachesBuilt) {
      @NotNull RWAMap<String, List<VirtualFile>> fileNameToFileMap = myCache.myFileNameToFileMap;
      @NotNull RWAMap<VirtualFile, Integer> allProjectFiles = myCache.myAllProjectFiles;
      @NotNull RWAMap<VirtualFile, Collection<VirtualFile>> assocFilesMap = myCache.myFileToAssociatedFilesMap;
      @NotNull RWAMap<PBXReference, ReferenceCacheEntry> refToCacheEntryCache = myCache.myReferenceToCacheEntryMap;
      @NotNull FileRefTree fileRefTree = myCache.myFileRefTree;
      final ReferenceCacheEntry entry = refToCacheEntryCache.get(ref);
      final String path = entry == null ? null : entry.path;
      final VirtualFile file = entry == null ? null : entry.file;

      if (ref instanceof PBXFileReference) {
        myCache.myFileReferences.remove(ref);
      }
      if (ref instanceof XCLocalSwiftPackageReference) {
        myCache.myLocalSwiftPackageReferences.remove(ref);
      }
      if (ref instanceof XCRemoteSwiftPackageReference) {
        myCache.myRemoteSwiftPackageReferences.remove(ref);
      }
      if (ref instanceof PBXFileSystemSynchronizedRootGroup) {
        final String refPath = ref.resolvePath();
        if (refPath != null) {
          // The synchronized-roots tree is unregistered under the path the group resolves to now,
          // not the stored path.
          myCache.mySynchronizedRootsTree.unregisterRoot(refPath, (PBXFileSystemSynchronizedRootGroup)ref);
        }
      }
      myCache.myReferences.remove(ref);

      if (file != null) {
        removeFromListMap(myCache.myFileToReferencesMap, file, ref);
        // The path key is rebuilt from the stored file in the same way addToPathToRefMap built it.
        removeFromListMap(myCache.myPathToReferencesMap, file.toNioPath(), ref);
        removeFromCountingSet(allProjectFiles, file);
        removeFromNameToFileMap(fileNameToFileMap, file);
        handleAssociatedRootRemoval(ref, file, allProjectFiles, myCache.myFileToAssociatedRootMap, assocFilesMap, fileRefTree);
      }

      if (path != null) {
        fileRefTree.removeReference(path, ref);
      }
      refToCacheEntryCache.remove(ref);
    }

    if (myCache.myReferenceToParentGroupMap != null) {
      myCache.myReferenceToParentGroupMap.remove(ref);
    }
  }

  /**
   * Applies only to associated roots. The first reference to a root walks its subtree and counts
   * each nested file that is not the root and not already known, in both the counting map and the
   * tree. Later references to the same root only join its list; for example, a second reference to
   * the same asset catalog adds no file counts.
   */
  private static void handleAssociatedRootAddition(@NotNull PBXReference ref,
                                                   @NotNull VirtualFile resolvedFile,
                                                   @NotNull Map<VirtualFile, Integer> allFiles,
                                                   @NotNull Map<VirtualFile, List<PBXReference>> associatedRootMap,
                                                   final @NotNull Map<VirtualFile, Collection<VirtualFile>> rootToAssociatedFilesMap,
                                                   @NotNull FileRefTree fileRefTree) {
    if (!isAssociatedFileRoot(ref, resolvedFile)) return;
    final List<PBXReference> currReferences = associatedRootMap.get(resolvedFile);
    final boolean isFirstReference = currReferences == null || currReferences.isEmpty();
    addToListMap(associatedRootMap, resolvedFile, ref);
    if (isFirstReference) {
      final ArrayList<VirtualFile> assocFiles = new ArrayList<>();
      VfsUtilCore.visitChildrenRecursively(resolvedFile, new VirtualFileVisitor<Void>() {
        @Override
        public @NotNull Result visitFileEx(@NotNull VirtualFile f) {
          // Files that are already known, such as a nested file with its own reference, are
          // neither counted again nor stored, so removing the root does not uncount them.
          if (!resolvedFile.equals(f) && !allFiles.containsKey(f)) {
            final String path = f.getPath();
            fileRefTree.incAssociatedFiles(path);
            addToCountingSet(allFiles, f);
            assocFiles.add(f);
          }
          return CONTINUE;
        }
      });
      // The stored list is what handleAssociatedRootRemoval walks to undo the counts; it is
      // trimmed to its size.
      assocFiles.trimToSize();
      rootToAssociatedFilesMap.put(resolvedFile, assocFiles);
    }
  }

  /**
   * Only when the last reference to a root is removed are the counts of its associated files
   * decremented and the stored list dropped.
   */
  private static void handleAssociatedRootRemoval(@NotNull PBXReference ref,
                                                  @NotNull VirtualFile resolvedFile,
                                                  @NotNull Map<VirtualFile, Integer> allFiles,
                                                  @NotNull Map<VirtualFile, List<PBXReference>> associatedRootMap,
                                                  @NotNull Map<VirtualFile, Collection<VirtualFile>> assocFilesMap,
                                                  @NotNull FileRefTree fileRefTree) {
    if (removeFromListMap(associatedRootMap, resolvedFile, ref) == 0) {
      final Collection<VirtualFile> assocFiles = assocFilesMap.get(resolvedFile);
      if (assocFiles != null) {
        for (VirtualFile f : assocFiles) {
          removeFromCountingSet(allFiles, f);
          fileRefTree.decAssociatedFiles(f.getPath());
        }
      }
      assocFilesMap.remove(resolvedFile);
    }
  }

  private static void addToNameToFileMap(@NotNull Map<String, List<VirtualFile>> map, @NotNull VirtualFile resolvedFile) {
    addToListMap(map, resolvedFile.getName(), resolvedFile);
  }

  private static void removeFromNameToFileMap(@NotNull Map<String, List<VirtualFile>> map, @NotNull VirtualFile resolvedFile) {
    removeFromListMap(map, resolvedFile.getName(), resolvedFile);
  }

  /**
   * Counts how many reasons a key has to be present. For example, a file referenced twice has
   * count 2; removing one reference leaves 1 and the file stays listed; removing the second
   * removes the key.
   */
  private static <T> void addToCountingSet(@NotNull Map<T, Integer> counter, @NotNull T key) {
    Integer value = counter.get(key);
    counter.put(key, (value == null ? 0 : value) + 1);
  }

  private static <T> void removeFromCountingSet(@NotNull Map<T, Integer> counter, @NotNull T key) {
    Integer value = counter.get(key);
    if (value == null) {
      return;
    }
    // Any value of 1 or less removes the key instead of storing 0.
    if (value <= 1) {
      counter.remove(key);
    }
    else {
      counter.put(key, value - 1);
    }
  }

  private static <K, V> void addToListMap(@NotNull Map<K, List<V>> map, @NotNull K key, @NotNull V value) {
    List<V> list = map.get(key);
    if (list == null) {
      map.put(key, list = new SmartList<>());
    }
    list.add(value);
  }

  /**
   * Returns how many items remain under the key. It gives 0 both when the key is absent and when
   * its list has just emptied, which handleAssociatedRootRemoval uses to detect the last
   * reference.
   */
  private static <K, V> int removeFromListMap(@NotNull Map<K, List<V>> map, @NotNull K key, @NotNull V item) {
    List<V> list = map.get(key);
    if (list == null) return 0;
    list.remove(item);
    if (list.isEmpty()) {
      map.remove(key);
      return 0;
    }
    else {
      return list.size();
    }
  }

  private static void addToPathToRefMap(@NotNull Map<Path, List<PBXReference>> map,
                                        @NotNull PBXReference ref,
                                        @NotNull VirtualFile resolvedFile) {
    addToListMap(map, resolvedFile.toNioPath(), ref);
  }

  private static void addToFileToRefMap(@NotNull Map<VirtualFile, List<PBXReference>> map,
                                        @NotNull Map<VirtualFile, Integer> allFiles,
                                        @NotNull PBXReference ref,
                                        @NotNull VirtualFile resolvedFile) {
    addToListMap(map, resolvedFile, ref);
    addToCountingSet(allFiles, resolvedFile);
  }

  /**
   * Core Data model packages, directory references and asset catalogs have their nested files
   * tracked as belonging to the root.
   */
  private static boolean isAssociatedFileRoot(@NotNull PBXReference ref, @NotNull VirtualFile resolvedFile) {
    return isCoreDataModelPackage(ref, resolvedFile) || ref.isDirectoryRef() || ref.isAssetCatalog();
  }

  /**
   * Only a file reference that resolves to a directory with the xcdatamodel extension counts.
   */
  private static boolean isCoreDataModelPackage(@NotNull PBXReference ref, @NotNull VirtualFile resolvedFile) {
    return ref instanceof PBXFileReference && resolvedFile.isDirectory() && "xcdatamodel".equals(resolvedFile.getExtension());
  }

  private @NotNull RWAMap<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> getRefIdToTargetsAndConfigsMap() {
    buildBuildFilesCaches();
    return myBuildFilesCache.myReferenceIdToTargetsAndConfigsMap;
  }

  private @NotNull Map<PbxId, List<PBXBuildFile>> getBuildFilesMap() {
    buildBuildFilesCaches();
    return myBuildFilesCache.myReferenceIdToBuildFilesMap;
  }

  private @NotNull RWAMap<PBXBuildFile, Pair<PBXTarget, PBXBuildPhase>> getBuildFileToTargetMap() {
    buildBuildFilesCaches();
    return myBuildFilesCache.myBuildFileToTargetAndPhase;
  }

  private @NotNull RWAMap<PBXTarget, @Unmodifiable Collection<AppleFileType>> getTargetToSourceFileTypesMap() {
    buildBuildFilesCaches();
    return myBuildFilesCache.myTargetToSourceFileTypesMap;
  }

  /**
   * Double-checked on myBuildFileCacheBuilt under myBuildFilesCacheLock. Build files with no file
   * reference stay out of the reference maps, and build files in no target phase stay out of the
   * build-file map. The four maps are published wrapped, and the flag is set last.
   */
  private void buildBuildFilesCaches() {
    myRWAChecker.checkRead();
    if (!myBuildFilesCache.myBuildFileCacheBuilt) {
      synchronized (myBuildFilesCacheLock) {
        if (!myBuildFilesCache.myBuildFileCacheBuilt) {
          final MultiMap<PBXReference, PBXBuildFile> buildFilesByRef = new MultiMap<>();
          for (PBXBuildFile buildFile : getObjects(PBXBuildFile.class)) {
            final PBXReference ref = buildFile.getFileRef();
            if (ref != null) {
              buildFilesByRef.putValue(ref, buildFile);
            }
          }

          Map<PbxId, List<PBXBuildFile>> idToBuildFilesMap = new HashMap<>();
          Map<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> idToTargetsAndConfigsMap = new HashMap<>();
          Map<PBXBuildFile, Pair<PBXTarget, PBXBuildPhase>> buildFileToTargetPhaseMap = new HashMap<>();
          Map<PBXTarget, Collection<AppleFileType>> targetToSourceTypesMap = new HashMap<>();

          for (PBXReference ref : buildFilesByRef.keySet()) {
            // Each reference gets its own copied list, wrapped for later patching by
            // updateBuildFile and the removal code.
            idToBuildFilesMap.put(ref.getId(), new RWAList<>(new ArrayList<>(buildFilesByRef.get(ref)), myRWAChecker));
          }

          for (PBXTarget target : getTargets(null)) {
            final List<XCBuildConfiguration> targetConfigurations = target.getBuildConfigurations();
            for (PBXBuildPhase buildPhase : target.getBuildPhases()) {
              for (PBXBuildFile buildFile : buildPhase.getFiles()) {
                final PBXReference ref = buildFile.getFileRef();
                if (ref != null) {
                  // The lists are created unwrapped, because the loop below wraps every entry at
                  // once. A target using the reference in several phases is added once per use.
                  addRefTarget(ref, target, targetConfigurations, idToTargetsAndConfigsMap, false);
                }
                buildFileToTargetPhaseMap.put(buildFile, Pair.create(target, buildPhase));
              }
            }
            targetToSourceTypesMap.put(target, getSourceFileTypes(target));
          }

          // Wrap the collected lists into RWALists guarded by the project's RWA checker
          for (Map.Entry<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> entry : idToTargetsAndConfigsMap.entrySet()) {
            entry.setValue(wrapInRWALists(entry.getValue()));
          }

          myBuildFilesCache.myReferenceIdToBuildFilesMap = new RWAMap<>(idToBuildFilesMap, myRWAChecker);
          myBuildFilesCache.myReferenceIdToTargetsAndConfigsMap = new RWAMap<>(idToTargetsAndConfigsMap, myRWAChecker);
          myBuildFilesCache.myBuildFileToTargetAndPhase = new RWAMap<>(buildFileToTargetPhaseMap, myRWAChecker);
          myBuildFilesCache.myTargetToSourceFileTypesMap = new RWAMap<>(targetToSourceTypesMap, myRWAChecker);

          myBuildFilesCache.myBuildFileCacheBuilt = true;
        }
      }
    }
  }

  /**
   * The file type is looked up by each source's file name, and names with no known type are left
   * out of the set.
   */
  private static @Unmodifiable @NotNull Set<AppleFileType> getSourceFileTypes(@NotNull PBXTarget cl) {
    return ContainerUtil.map2SetNotNull(
      cl.getSources(),
      ref -> AppleFileTypeManager.getInstance().findFileTypeByFilename(ref.getFileName())
    );
  }

  /**
   * Creates the entry on first use, then appends the target and all of its configurations. For
   * example, target T1 with Debug and Release gives ([T1], [Debug, Release]). With linkedLists
   * true, new lists are wrapped at once, which is needed when the map has already been published.
   */
  private void addRefTarget(@NotNull PBXReference ref,
                            @NotNull PBXTarget cl,
                            @NotNull List<XCBuildConfiguration> cfgs,
                            @NotNull Map<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> refIdToTargetsAndConfigs,
                            boolean linkedLists) {
    Pair<List<PBXTarget>, List<XCBuildConfiguration>> pair = refIdToTargetsAndConfigs.get(ref.getId());
    if (pair == null) {
      List<PBXTarget> targetsList = new SmartList<>();
      List<XCBuildConfiguration> cfgsList = new ArrayList<>(cfgs.size());
      if (linkedLists) {
        targetsList = new RWAList<>(targetsList, myRWAChecker);
        cfgsList = new RWAList<>(cfgsList, myRWAChecker);
      }
      refIdToTargetsAndConfigs.put(ref.getId(), pair = Pair.create(targetsList, cfgsList));
    }

    pair.first.add(cl);
    pair.second.addAll(cfgs);
  }

  /**
   * Wraps the two given lists in RWA lists bound to this file's checker.
   */
  private Pair<List<PBXTarget>, List<XCBuildConfiguration>> wrapInRWALists(Pair<List<PBXTarget>, List<XCBuildConfiguration>> listPair) {
    return new Pair<>(new RWAList<>(listPair.first, myRWAChecker), new RWAList<>(listPair.second, myRWAChecker));
  }

  /**
   * Computed once under myCacheLock and kept as an immutable list. addObject and doRemoveObject
   * clear it when a linked-project reference is added or removed.
   */
  @Deprecated
  public @NotNull List<PBXProjectFile> getDirectlyLinkedProjects() {
    myRWAChecker.checkRead();

    List<PBXProjectFile> result;
    synchronized (myCacheLock) {
      final List<PBXProjectFile> linkedProjects = myCache.myDirectlyLinkedProjects;
      if (linkedProjects != null) {
        result = linkedProjects;
      }
      else {
        myCache.myDirectlyLinkedProjects = result = ImmutableList.copyOf(collectDirectlyLinkedProjects());
      }
    }
    return result;
  }

  /**
   * Without a workspace the result is empty. Each linked file is mapped to the project the
   * workspace has for it; files with no project are dropped, and the set keeps the first-seen
   * order without duplicates.
   */
  private @NotNull Set<PBXProjectFile> collectDirectlyLinkedProjects() {
    final CoreXcodeWorkspace ws = CoreXcodeWorkspace.getInstance(getProject());
    if (ws == null) {
      return Collections.emptySet();
    }

    final LinkedHashSet<PBXProjectFile> result = new LinkedHashSet<>();
    for (Pair<VirtualFile, String> pair : getDirectlyLinkedProjectFilesWithPaths()) {
      ContainerUtil.addIfNotNull(result, ws.findProject(pair.first));
    }
    return result;
  }

  /**
   * For each file reference marked as a linked project, pairs the found file, which may be null,
   * with the file's path or else the resolved path string. A reference with neither is skipped,
   * and equal pairs are kept once.
   */
  public @NotNull List<Pair<VirtualFile, String>> getDirectlyLinkedProjectFilesWithPaths() {
    final LinkedHashSet<Pair<VirtualFile, String>> result = new LinkedHashSet<>();
    for (PBXReference ref : getObjects(PBXFileReference.class)) {
      final PBXFileReference fileRef = (PBXFileReference)ref;
      if (fileRef.isLinkedProject()) {
        final VirtualFile file = fileRef.findFile(getBuildSettingsProvider());
        final String path = file != null ? file.getPath() : fileRef.resolvePath(getBuildSettingsProvider());
        ContainerUtil.addIfNotNull(result, path == null ? null : Pair.create(file, path));
      }
    }
    return Collections.unmodifiableList(new SmartList<>(result));
  }

  /**
   * Pre-order depth-first search from the main group; the first group whose display name equals
   * the given name wins.
   */
  public @Nullable PBXGroup findGroupByName(@NonNls @Nullable String name) {
    return findGroupByDisplayName(name, getProjectObject().getMainGroup());
  }

  private static @Nullable PBXGroup findGroupByDisplayName(@Nullable String name, @Nullable PBXGroup group) {
    if (name == null || group == null) {
      return null;
    }

    final String groupName = group.getDisplayName();
    if (name.equals(groupName)) {
      return group;
    }

    for (PBXReference ref : group.getChildren()) {
      if (ref instanceof PBXGroup) {
        final PBXGroup found = findGroupByDisplayName(name, (PBXGroup)ref);
        if (found != null) {
          return found;
        }
      }
    }

    return null;
  }

  /**
   * Tries the path itself, then each parent directory that lies strictly inside the base
   * directory, and returns the first group found. For example, with base /p and path /p/src/a.m,
   * it tries /p/src/a.m and then /p/src, but never /p.
   */
  public @Nullable PBXGroup findGroupByPath(@Nullable String path) {
    if (path == null) {
      return null;
    }

    File file = new File(path);
    File projectDir = new File(getBaseDir().getPath());
    do {
      PBXGroup result = findGroupByResolvedPath(file.getPath(), getProjectObject().getMainGroup());
      if (result != null) {
        return result;
      }

      file = file.getParentFile();
    }
    while (file != null && VfsUtilCore.isAncestor(projectDir, file, true));

    return null;
  }

  /**
   * Only physical groups are compared by resolved path, while other groups are still searched
   * through for matching children.
   */
  private static @Nullable PBXGroup findGroupByResolvedPath(@Nullable String path, @Nullable PBXGroup group) {
    if (path == null || group == null) {
      return null;
    }

    if (group.isPhysical()) {
      String groupPath = group.resolvePath();
      if (groupPath != null && FileUtil.pathsEqual(groupPath, path)) {
        return group;
      }
    }

    for (PBXReference ref : group.getChildren()) {
      if (ref instanceof PBXGroup) {
        final PBXGroup result = findGroupByResolvedPath(path, (PBXGroup)ref);
        if (result != null) {
          return result;
        }
      }
    }

    return null;
  }

  /**
   * Returns null for a null reference, or for a reference no group lists as a child.
   */
  @Nullable PBXGroup resolveParentObject(@Nullable PBXReference ref) {
    return ref == null ? null : getParentsMap().get(ref);
  }

  /**
   * Built once, lazily, from every group's children. If a child appears in two groups, the group
   * visited later overwrites the earlier one.
   */
  private @NotNull Map<PBXReference, PBXGroup> getParentsMap() {
    myRWAChecker.checkRead();
    if (myCache.myReferenceToParentGroupMap == null) {
      synchronized (myCacheLock) {
        if (myCache.myReferenceToParentGroupMap == null) {
          final Map<PBXReference, PBXGroup> result = new HashMap<>();
          for (PBXGroup group : getObjects(PBXGroup.class)) {
            for (PBXReference child : group.getChildren()) {
              result.put(child, group);
            }
          }

          myCache.myReferenceToParentGroupMap = new RWAMap<>(result, myRWAChecker);
        }
      }
    }
    return myCache.myReferenceToParentGroupMap;
  }

  /**
   * Both holders are replaced with empty ones under both locks, in the usual order. Callers that
   * kept maps from the old holders keep the old contents.
   */
  public void resetReferencesCache() {
    synchronized (myCacheLock) {
      synchronized (myBuildFilesCacheLock) {
        myCache = new ReferencesCache();
        myBuildFilesCache = new BuildFilesCache();
      }
    }
  }

  /**
   * Changes in the user file also count as modifications.
   */
  public boolean isModified() {
    myRWAChecker.checkRead();
    return myRWAChecker.isModified() || myUserFile.isModified();
  }

  public void save() throws IOException {
    save(false);
  }

  /**
   * Returns true at once when nothing changed and force is false. Otherwise it asks the workspace
   * to make the file writable, or checks writability directly when there is no workspace.
   */
  public boolean ensureProjectFileWritableIfNeeded(boolean force) {
    if (!force && !myRWAChecker.isModified()) {
      return true;
    }
    final CoreXcodeWorkspace ws = CoreXcodeWorkspace.getInstance(myProject);
    return ws != null ? ws.ensureFilesWritable(myPBXProjFile) : myPBXProjFile.isWritable();
  }

  /**
   * Needs read access and a locked checker. Returns null when nothing changed and force is false.
   * Otherwise it renders the text and records the file's current on-disk timestamp for
   * doSaveProject.
   */
  public @Nullable SavingContext prepareForSaving(boolean force) throws IOException {
    myRWAChecker.checkRead();
    myRWAChecker.assertLocked();

    if (!force && !myRWAChecker.isModified()) {
      return null;
    }

    if (!myPBXProjFile.isWritable()) {
      throw new IOException("File is read-only");
    }

    String text = buildFileText();
    long staleTimeStamp = VfsUtilCore.virtualToIoFile(myPBXProjFile).lastModified();
    return new SavingContext(text, myPBXProjFile.getCharset(), staleTimeStamp);
  }

  /**
   * If the file was modified less than 1000 ms ago, the new timestamp is the old one plus 1000, so
   * it stays distinct from the earlier one; for example, stale 10000 and now 10400 give 11000.
   * Otherwise -1 is passed, so no explicit timestamp is set. The modified flag is cleared only
   * after the write succeeds.
   */
  public void doSaveProject(@NotNull SavingContext context) throws IOException {
    final String text = context.text;
    final long staleTimeStamp = context.lastModified;
    boolean isFresherCopyExpected = System.currentTimeMillis() - staleTimeStamp < 1000;
    myPBXProjFile.setBinaryContent(
      text.getBytes(context.charset),
      -1, isFresherCopyExpected ? staleTimeStamp + 1000 : -1);

    myRWAChecker.resetModified();
  }

  /**
   * The text is built inside a read action, and only when there is something to save is it written
   * inside a write action, which this call waits for.
   */
  public void save(final boolean force) throws IOException {
    ensureProjectFileWritableIfNeeded(force);

    final SavingContext context = ReadAction.compute(() -> prepareForSaving(force));
    if (context != null) {
      WriteAction.runAndWait(() -> doSaveProject(context));
    }
  }

  /**
   * Renders the whole model into project file text through PbxWriter.
   */
  public String buildFileText() {
    PbxWriter writer = new PbxWriter();
    writer.write(this);
    return writer.getResult();
  }

  @Override
  public String toString() {
    return getName();
  }

  @Override
  public <T> T getUserData(@NotNull Key<T> key) {
    return myDataHolder.getUserData(key);
  }

  @Override
  public <T> void putUserData(@NotNull Key<T> key, @Nullable T value) {
    myDataHolder.putUserData(key, value);
  }

  @Override
  public <T> boolean replace(@NotNull Key<T> key, @Nullable T oldValue, @Nullable T newValue) {
    return myDataHolder.replace(key, oldValue, newValue);
  }

  @Override
  public @NotNull <T> T putUserDataIfAbsent(@NotNull Key<T> key, @NotNull T value) {
    return myDataHolder.putUserDataIfAbsent(key, value);
  }

  /**
   * An instance field initializer, so it is set before any constructor body runs, even though it
   * is declared after the methods.
   */
  private final @NotNull UserDataHolderEx myDataHolder = new UserDataHolderBase();

  /**
   * Carries the text, charset and stale timestamp from prepareForSaving, run under a read action,
   * to doSaveProject, run under a write action.
   */
  public static class SavingContext {
    @NotNull String text;
    @NotNull Charset charset;
    long lastModified;

    SavingContext(@NotNull String text, @NotNull Charset charset, long lastModified) {
      this.text = text;
      this.charset = charset;
      this.lastModified = lastModified;
    }
  }

  /**
   * Records the file and path that addRefToCaches used for a reference, so removal undoes exactly
   * those entries.
   */
  private static class ReferenceCacheEntry {
    @Nullable VirtualFile file;
    @Nullable String path;

    ReferenceCacheEntry(@Nullable VirtualFile file, @Nullable String path) {
      this.file = file;
      this.path = path;
    }
  }

  /**
   * All fields start empty. The file-related fields are valid only once myFileCachesBuilt is true;
   * the parent, target, config and linked-project entries are built on their own.
   * myDirectlyLinkedProjects is not volatile and is accessed only under myCacheLock.
   */
  private static final class ReferencesCache {
    private volatile @Nullable RWAMap<PBXReference, PBXGroup> myReferenceToParentGroupMap = null;

    private volatile boolean myFileCachesBuilt;
    private volatile @Nullable RWASet<PBXReference> myReferences = null;
    private volatile @Nullable RWASet<PBXFileReference> myFileReferences = null;
    private volatile @Nullable RWASet<XCLocalSwiftPackageReference> myLocalSwiftPackageReferences = null;
    private volatile @Nullable RWASet<XCRemoteSwiftPackageReference> myRemoteSwiftPackageReferences = null;
    private volatile @Nullable MostlySingularMultiMap<XCBuildConfiguration, PBXTarget> myConfigToTargetMap;
    private volatile @Nullable MostlySingularMultiMap<String, PBXTarget> myNameToTargetMap;
    private volatile @Nullable RWAMap<PBXReference, ReferenceCacheEntry> myReferenceToCacheEntryMap = null;
    private volatile @Nullable RWAMap<Path, List<PBXReference>> myPathToReferencesMap = null;
    private volatile @Nullable RWAMap<VirtualFile, List<PBXReference>> myFileToReferencesMap = null;
    private volatile @Nullable RWAMap<String, List<VirtualFile>> myFileNameToFileMap = null;
    private volatile @Nullable RWAMap<VirtualFile, Integer> myAllProjectFiles = null;
    private volatile @Nullable RWAMap<VirtualFile, Collection<VirtualFile>> myFileToAssociatedFilesMap;
    private volatile @Nullable RWAMap<VirtualFile, List<PBXReference>> myFileToAssociatedRootMap;
    private volatile @Nullable FileRefTree myFileRefTree;
    private volatile @Nullable SynchronizedRootsTree mySynchronizedRootsTree;

    // Built by walking the file system under synchronized root groups
    private volatile @Nullable Map<VirtualFile, List<PBXTarget>> mySynchronizedFileToTargetsMap = null;
    private volatile @Nullable Map<VirtualFile, List<Pair<PBXTarget, String>>> mySynchronizedFileToCompilerArgumentsMap = null;
    private volatile @Nullable Map<PBXTarget, List<VirtualFile>> myTargetToSynchronizedFilesMap = null;

    private @Nullable List<PBXProjectFile> myDirectlyLinkedProjects = null;
  }

  /**
   * The four maps are valid only once myBuildFileCacheBuilt is true.
   */
  private static final class BuildFilesCache {
    private volatile boolean myBuildFileCacheBuilt;
    private volatile @Nullable RWAMap<PbxId, List<PBXBuildFile>> myReferenceIdToBuildFilesMap;
    private volatile @Nullable RWAMap<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> myReferenceIdToTargetsAndConfigsMap;
    private volatile @Nullable RWAMap<PBXBuildFile, Pair<PBXTarget, PBXBuildPhase>> myBuildFileToTargetAndPhase;
    private volatile @Nullable RWAMap<PBXTarget, Collection<AppleFileType>> myTargetToSourceFileTypesMap;
  }

  /**
   * While disabled, each read of the count increments it, so any cached value depending on this
   * tracker sees a change and recomputes on every access.
   */
  private static class MyCacheModificationTracker extends SimpleModificationTracker {
    private boolean myIsDisabled = false;

    public void setDisabled(boolean disabled) {
      // Fails only when disabling while already disabled; enabling is always allowed.
      XCLog.LOG.assertTrue(!myIsDisabled || !disabled, "Caching is already disabled");
      myIsDisabled = disabled;
    }

    @Override
    public long getModificationCount() {
      if (myIsDisabled) {
        // Caches with this tracker will always get recalculated
        incModificationCount();
      }
      return super.getModificationCount();
    }
  }
}
