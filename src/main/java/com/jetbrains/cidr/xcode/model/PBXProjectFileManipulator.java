/*
 * Builds and edits the object graph of an Xcode project file: file references, groups, build
 * phases, targets, build configurations, target dependencies and linked projects. Most public
 * mutators call an internal helper that records change events into one lazily created
 * Notifications batch, then call firePendingIfAuto. That hands the batch to the workspace only
 * when the manipulator was built with auto-firing; otherwise the caller must invoke
 * firePendingNotifications, which also re-enables the target cache the constructor turned off. New
 * objects are registered through addObject and removed through doRemoveObjects, both of which
 * record invalidated file names and references whose paths changed. Copying, renaming and removal
 * walk the group tree, the file-reference tree or a visitor over references.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Trinity;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.StandardFileSystems;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.mac.foundation.Foundation;
import com.intellij.util.CommonProcessors;
import com.intellij.util.PairProcessor;
import com.intellij.util.SmartList;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.frameworks.AppleFileType;
import com.jetbrains.cidr.xcode.frameworks.AppleFileTypeManager;
import com.jetbrains.cidr.xcode.frameworks.AppleLanguage;
import com.jetbrains.cidr.xcode.frameworks.ApplePackageType;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.frameworks.AppleProductType;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSetting;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsProvider;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsResolver;
import com.jetbrains.cidr.xcode.model.PBXBuildPhase.PhaseType;
import com.jetbrains.cidr.xcode.pbxproj.ObjectReference;
import com.jetbrains.cidr.xcode.pbxproj.PbxId;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public final class PBXProjectFileManipulator {
  private static final Logger LOG = Logger.getInstance(PBXProjectFileManipulator.class);
  private final PBXProjectFile myProjectFile;
  /**
   * When true, every public method that ends with firePendingIfAuto delivers its batch before
   * returning; when false, events pile up in myNotifications until firePendingNotifications is
   * called.
   */
  private final boolean autoFireNotifications;
  /**
   * Pending event batch; null means nothing is pending. getPendingNotifications creates it and
   * firePendingNotifications clears it, so all helpers called within one public operation share
   * the same instance.
   */
  private @Nullable Notifications myNotifications;

  /**
   * Package-private: instances come from the project file. Without auto-firing, the project file's
   * target cache stays disabled until firePendingNotifications re-enables it.
   */
  PBXProjectFileManipulator(@NotNull PBXProjectFile project, boolean autoFireNotifications) {
    myProjectFile = project;
    this.autoFireNotifications = autoFireNotifications;

    myProjectFile.setTargetCacheDisabled(!autoFireNotifications);
  }

  /**
   * Creates an empty project in a fixed order. The root PBXProject is registered and set as the
   * project object first, then loading is finished and the file locked. Next come a configuration
   * list whose default configuration name is Release, an empty main group and an empty target
   * list. The mainGroup attribute must be set before addGroup runs for Products, because
   * addGroupInternal reads the project object's main group. If it were unset, it would create a
   * second main group instead of adding Products under this one.
   */
  @NotNull
  public static PBXProjectFile createNewProject(@NotNull Project project,
                                               @NotNull VirtualFile baseDir,
                                               @NotNull VirtualFile pbxProjectFile,
                                               @Nullable PbxId initialId,
                                               @Nullable String defaultProductName) {
    var newProjectFile = new PBXProjectFile(project, baseDir, pbxProjectFile, initialId, defaultProductName);
    newProjectFile.setArchiveVersion(1);
    newProjectFile.setObjectVersion(46);

    var mainObject = new PBXProject(newProjectFile);
    newProjectFile.addObject(mainObject, null);
    newProjectFile.setProjectObject(mainObject);
    mainObject.setAttribute("projectDirPath", "");
    mainObject.setAttribute("projectRoot", "");
    newProjectFile.finishLoading();
    newProjectFile.lock();

    var cfgList = new XCConfigurationList(newProjectFile);
    cfgList.setAttribute("buildConfigurations", Collections.<ObjectReference>emptyList());
    cfgList.setAttribute("defaultConfigurationIsVisible", "0");
    cfgList.setAttribute("defaultConfigurationName", "Release");
    newProjectFile.addObject(cfgList, null);

    mainObject.setAttribute("buildConfigurationList", cfgList.createReference());
    mainObject.setAttribute("compatibilityVersion", "Xcode 3.2");
    mainObject.setAttribute("developmentRegion", "English");
    mainObject.setAttribute("hasScannedForEncodings", "0");
    List<String> knownRegions = new ArrayList<>();
    knownRegions.add("en");
    mainObject.setAttribute("knownRegions", knownRegions);

    var mainGroup = new PBXGroup(newProjectFile);
    mainGroup.setAttribute("children", Collections.<ObjectReference>emptyList());
    mainGroup.setAttribute("sourceTree", "<group>");
    newProjectFile.addObject(mainGroup, null);

    mainObject.setAttribute("mainGroup", mainGroup.createReference());
    // addGroupInternal already makes a group named Products the productRefGroup when the project
    // has none, so this assignment writes the same reference a second time.
    mainObject.setAttribute("productRefGroup", newProjectFile.getManipulator().addGroup("<group>", "Products", null).createReference());

    mainObject.setAttribute("targets", Collections.<ObjectReference>emptyList());

    return newProjectFile;
  }

  /**
   * Short form: no explicit source tree, the build phase is chosen from the file name for each
   * target, and text files get a file encoding.
   */
  @NotNull
  public AddResult addFile(@NotNull String path,
                           @NotNull PBXTarget @NotNull [] targets,
                           @NotNull PBXGroup parentGroup,
                           boolean allowRecursion) {
    return addFile(path, targets, parentGroup, allowRecursion, null, null, true);
  }

  /**
   * Adds one path to the project under parentGroup, optionally into the given targets, and fires
   * the batch if auto-firing.
   */
  @NotNull
  public AddResult addFile(@NotNull String path,
                           @NotNull PBXTarget @NotNull [] targets,
                           @NotNull PBXGroup parentGroup,
                           boolean allowRecursion,
                           @Nullable String sourceTree,
                           @Nullable PhaseType phaseType,
                           boolean setEncoding) {
    AddResult result = addFileResult(getPendingNotifications(), path, targets, parentGroup, allowRecursion, sourceTree, phaseType, setEncoding, null);
    firePendingIfAuto();
    return result;
  }

  /**
   * Decides what kind of object a path becomes by looking at the disk. A directory typed as
   * wrapper.xcdatamodeld becomes a version group with its model versions (flag true). With
   * allowRecursion, any other directory becomes just a group, and its contents are not added here
   * (flag false). Without recursion, the directory is added as one opaque file reference (flag
   * true). Non-directories, including paths that do not exist, become plain file references with
   * flag false. phasePrototype is only passed on to build files.
   */
  @NotNull
  private AddResult addFileResult(@NotNull Notifications notifications,
                                  @NotNull String path,
                                  @NotNull PBXTarget @NotNull [] targets,
                                  @NotNull PBXGroup parentGroup,
                                  boolean allowRecursion,
                                  @Nullable String sourceTree,
                                  @Nullable PhaseType phaseType,
                                  boolean setEncoding,
                                  @Nullable Collection<PBXBuildFile> phasePrototype) {
    File file = new File(path);
    AppleFileType type = AppleFileTypeManager.getInstance().findFileTypeByFilename(file.getName());
    boolean childrenProcessed = false;
    if (file.isDirectory()) {
      // The type is detected from the name alone, but this branch is reached only for a real
      // directory, so a file with that extension takes the plain-reference path.
      if (type != null && "wrapper.xcdatamodeld".equals(type.getId())) {
        return new AddResult(addCoreDataModelInternal(notifications, path, targets, parentGroup, sourceTree, phasePrototype), type, true);
      }
      if (allowRecursion) {
        // Goes through the public addGroup without forceAdd. An existing child group with the same
        // display name is therefore returned instead of a new one, and with auto-firing the
        // pending batch is fired at this point.
        PBXGroup pbxGroup = addGroup(null, file.getName(), file.getPath(), parentGroup);
        return new AddResult(pbxGroup, type, false);
      }
      childrenProcessed = true;
    }

    PBXReference reference = addFileReferenceInternal(notifications, path, targets, parentGroup, sourceTree, phaseType, setEncoding, phasePrototype);
    return new AddResult(reference, type, childrenProcessed);
  }

  /**
   * Result of addFile: the created or reused reference, the file type detected from the name (null
   * when unknown), and whether the caller should treat the directory's children as already
   * handled.
   */
  public static class AddResult extends Trinity<PBXReference, AppleFileType, Boolean> {
    public AddResult(@NotNull PBXReference reference, @Nullable AppleFileType type, Boolean childrenProcessed) {
      super(reference, type, childrenProcessed);
    }

    public @NotNull PBXReference getReference() {
      return first;
    }

    public @Nullable AppleFileType getFileType() {
      return second;
    }

    public boolean areChildrenProcessed() {
      return third;
    }
  }

  /**
   * Adds a file reference with the encoding flag on and no build file prototype.
   */
  @NotNull
  private PBXReference addFileReference(@NotNull Notifications notifications,
                                        @NotNull String filePath,
                                        @NotNull PBXTarget @NotNull [] targets,
                                        @NotNull PBXGroup group,
                                        @Nullable String sourceTree,
                                        @Nullable PhaseType phaseType) {
    return addFileReferenceWithEncoding(notifications, filePath, targets, group, sourceTree, phaseType, true);
  }

  /**
   * Same as addFileReferenceInternal without a prototype collection.
   */
  @NotNull
  private PBXReference addFileReferenceWithEncoding(@NotNull Notifications notifications,
                                                    @NotNull String filePath,
                                                    @NotNull PBXTarget @NotNull [] targets,
                                                    @NotNull PBXGroup group,
                                                    @Nullable String sourceTree,
                                                    @Nullable PhaseType phaseType,
                                                    boolean setEncoding) {
    return addFileReferenceInternal(notifications, filePath, targets, group, sourceTree, phaseType, setEncoding, null);
  }

  /**
   * Creates a plain PBXFileReference. Its lastKnownFileType is computed from the path, then
   * applyFileReference decides its parent group, name, path, source tree, encoding and targets.
   * The assertion keeps every new object inside this manipulator's project file, since the
   * reference is registered there.
   */
  @NotNull
  private PBXReference addFileReferenceInternal(@NotNull Notifications notifications,
                                                @NotNull String filePath,
                                                @NotNull PBXTarget @NotNull [] targets,
                                                @NotNull PBXGroup group,
                                                @Nullable String sourceTree,
                                                @Nullable PhaseType phaseType,
                                                boolean setEncoding,
                                                @Nullable Collection<PBXBuildFile> phasePrototype) {
    LOG.assertTrue(group.getFile() == myProjectFile);

    Path path = Path.of(filePath);

    PBXReference reference = new PBXFileReference(myProjectFile);
    AppleFileTypeManager fileTypeManager = AppleFileTypeManager.getInstance();
    reference.setAttribute("lastKnownFileType", fileTypeManager.getSuitableFileTypeIdByFile(path));

    applyFileReference(notifications, reference, path.toFile(), group, targets, sourceTree, phaseType, setEncoding, phasePrototype);
    return reference;
  }

  /**
   * Re-roots a path under a group path. An absolute path is made relative to groupPath and joined
   * back onto it; a relative path is joined as-is. Example: prevPath x/y.m with groupPath
   * /proj/src gives /proj/src/x/y.m. If no relative path can be formed, prevPath is returned
   * unchanged.
   */
  @NotNull
  private static String pathFromGroupPath(@NotNull String prevPath, @NotNull String groupPath) {
    String relativePath = FileUtil.isAbsolute(prevPath) ? FileUtil.getRelativePath(groupPath, prevPath, File.separatorChar) : prevPath;
    File result = relativePath == null ? null : new File(groupPath, relativePath);
    return result == null ? prevPath : result.getPath();
  }

  /**
   * Public entry for adding a .xcdatamodeld bundle as a version group; fires the batch if
   * auto-firing.
   */
  public @NotNull PBXReference addCoreDataModel(@NotNull String path,
                                                @NotNull PBXTarget @NotNull [] targets,
                                                @NotNull PBXGroup group,
                                                @Nullable String sourceTree) {
    PBXReference result = addCoreDataModelInternal(getPendingNotifications(), path, targets, group, sourceTree, null);
    firePendingIfAuto();
    return result;
  }

  /**
   * The path must be an existing directory typed as wrapper.xcdatamodeld; both are asserted. The
   * XCVersionGroup is placed like a file (source tree defaults to <group>, phase chosen from the
   * name, no encoding). Then each .xcdatamodel entry inside the bundle is added as a child file
   * reference with no targets. Each child added to a version group overwrites currentVersion in
   * applyFileReference, so the last version streamed wins. Files.list gives no ordering guarantee.
   */
  @NotNull
  private PBXReference addCoreDataModelInternal(@NotNull Notifications notifications,
                                                @NotNull String path,
                                                @NotNull PBXTarget @NotNull [] targets,
                                                @NotNull PBXGroup group,
                                                @Nullable String sourceTree,
                                                @Nullable Collection<PBXBuildFile> buildFiles) {
    LOG.assertTrue(group.getFile() == myProjectFile);

    Path pathObject = Path.of(path);
    LOG.assertTrue(Files.isDirectory(pathObject));

    String type = AppleFileTypeManager.getInstance().getSuitableFileTypeIdByFile(pathObject);
    LOG.assertTrue("wrapper.xcdatamodeld".equals(type));

    XCVersionGroup versionGroup = new XCVersionGroup(myProjectFile);
    applyFileReference(notifications, versionGroup, pathObject.toFile(), group, targets,
                       sourceTree != null ? sourceTree : "<group>", null, false, buildFiles);

    // Resolved only after applyFileReference has attached the version group to its parent. When it
    // is null, children are added by their bare relative names, such as V2.xcdatamodel.
    String resolvedPath = versionGroup.resolvePath();
    // Files.list keeps a directory handle open, so the stream is closed by try-with-resources once
    // all children are added.
    try (Stream<Path> paths = coreDataModelVersions(pathObject)) {
      paths.forEach(path1 ->
                      addFileReferenceWithEncoding(notifications,
                                                   resolvedPath == null ? path1.toString() : Path.of(resolvedPath).resolve(path1).toString(),
                                                   PBXTarget.EMPTY_ARRAY, versionGroup, "<group>", null, false));
    }
    return versionGroup;
  }

  /**
   * Lists the direct children whose names end in .xcdatamodel, returned relative to the bundle:
   * /m/A.xcdatamodeld/V1.xcdatamodel gives V1.xcdatamodel. An IOException is logged as a warning
   * and yields an empty stream, so no versions are added. The caller must close the stream.
   */
  private static @NotNull Stream<Path> coreDataModelVersions(@NotNull Path coreDataFile) {
    assert Files.isDirectory(coreDataFile);
    try {
      return Files.list(coreDataFile)
        .filter((path) -> path.getFileName().toString().endsWith(".xcdatamodel"))
        .map((path) ->
               coreDataFile.relativize(path));
    }
    catch (IOException e) {
      XCLog.LOG.warn(e);
    }
    return Stream.empty();
  }

  /**
   * Central placement step shared by file references and version groups. If the file's parent
   * directory has the lproj extension, the reference goes into a PBXVariantGroup named after the
   * file: an existing one among group's children is reused, or a new one is created. Otherwise it
   * goes directly into group. Name, path and source tree are then computed relative to that
   * parent, text files get an encoding, the object is registered, and the targets receive either
   * the reference or the new variant group.
   */
  private void applyFileReference(@NotNull Notifications notifications,
                                  @NotNull PBXReference reference,
                                  @NotNull File file,
                                  @NotNull PBXGroup group,
                                  PBXTarget @NotNull [] targets,
                                  @Nullable String sourceTree,
                                  PhaseType phaseType,
                                  boolean setEncoding,
                                  @Nullable Collection<PBXBuildFile> phasePrototype) {
    String groupName = file.getParentFile().getName();
    String name = file.getName();
    String fullPath = file.getPath();

    PBXGroup targetGroup = group;
    PBXReference targetGroupReference = reference;
    // Checks the extension of the parent directory name, not the file: for
    // /p/en.lproj/Main.strings it tests en.lproj.
    boolean createVariantGroup = FileUtilRt.extensionEquals(groupName, "lproj");
    if (createVariantGroup) {
      createVariantGroup = true;
      targetGroup = new PBXVariantGroup(myProjectFile);
      // Only direct children of group are searched, matched by their name against the file name
      // (Main.strings in the example above).
      for (PBXReference child : group.getChildren()) {
        if (child instanceof PBXVariantGroup &&
            name.equals(child.getName())) {
          targetGroup = (PBXCompositeGroup)child;
          createVariantGroup = false;
          break;
        }
      }
      // A freshly created variant group gets its own source tree and is registered as a child of
      // group before the reference is placed in it.
      if (createVariantGroup) {
        targetGroup.setAttribute("sourceTree", "<group>");
        addObject(targetGroup, group, notifications);
      }
      // Targets receive the variant group only when it was just created. When an existing variant
      // group is reused, this is null and the targets are left unchanged. Outside .lproj it stays
      // the reference itself.
      targetGroupReference = createVariantGroup ? targetGroup : null;
    }

    // For a localized file, updateNamePathSourceTree sees the variant group as parent. The
    // reference is named after the language directory, and the variant group is renamed to the
    // file name.
    updateNamePathSourceTree(reference, targetGroup, name, fullPath, sourceTree);

    // The encoding attribute is written only when the caller asked for it and the type manager
    // classifies the name as text.
    if (setEncoding && AppleFileTypeManager.getInstance().isTextFile(name)) {
      reference.setAttribute("fileEncoding", String.valueOf(4L));
    }
    addObject(reference, targetGroup, notifications);

    // Version groups track the version added last: currentVersion points at this reference, and
    // versionGroupType copies its lastKnownFileType.
    if (targetGroup instanceof XCVersionGroup) {
      targetGroup.setAttribute("currentVersion", reference.createReference());
      targetGroup.setAttribute("versionGroupType", reference.getAttribute("lastKnownFileType", String.class));
    }

    notifications.referencesChanged();

    // phaseType may be null here, in which case addToTargetInternal picks the phase from each
    // reference's file name.
    if (targetGroupReference != null) {
      addToTargets(notifications, Arrays.asList(targets), targetGroupReference, phaseType, phasePrototype);
    }
  }

  /**
   * Registers a top-level object, such as a build file, phase, target or proxy, that has no parent
   * group.
   */
  private static void addObjectNotifying(@NotNull PBXObject object, @NotNull Notifications notifications) {
    addObject(object, null, notifications);
  }

  /**
   * Registers the object in its own project file, optionally as a child of parent. It then records
   * its file name as invalidated and, for references with a path, the reference as changed.
   */
  private static void addObject(@NotNull PBXObject object, @Nullable PBXGroup parent, @NotNull Notifications notifications) {
    object.getFile().addObject(object, parent);

    invalidateIncludes(object, notifications);
    checkProjectRoots(object, notifications);
  }

  /**
   * Events are gathered while each object is still registered, then all objects are removed from
   * the project file in one call.
   */
  private void doRemoveObjects(@NotNull Collection<? extends PBXObject> objects, @NotNull Notifications notifications) {
    for (PBXObject object : objects) {
      checkProjectRoots(object, notifications);
      invalidateIncludes(object, notifications);
    }
    myProjectFile.removeObjects(objects);
  }

  /**
   * Only PBXFileReference objects with a non-null file name produce an invalidated-file entry; all
   * other objects are ignored.
   */
  private static void invalidateIncludes(@NotNull PBXObject object, @NotNull Notifications notifications) {
    if (object instanceof PBXFileReference) {
      String fileName = ((PBXFileReference)object).getFileName();
      if (fileName != null) {
        notifications.addInvalidatedFile(fileName);
      }
    }
  }

  /**
   * Records each reference that has a path at most once per batch; didChangeReference filters
   * repeats, and objects that are not references are ignored.
   */
  private static void checkProjectRoots(@NotNull PBXObject object, @NotNull Notifications notifications) {
    if (!notifications.didChangeReference(object) && object instanceof PBXReference ref) {
      String path = ref.getPath();
      if (path == null) return;
      notifications.addChangedReference(ref);
    }
  }

  /**
   * Copies each CopyInfo's reference, with its subtree, under dstGroup. With removeReference, each
   * successfully copied source is removed afterwards, which turns the copy into a move. Sources
   * may live in other project files. A manipulator per file is obtained once with
   * getManipulator(false) and cached, but all removal events go into this manipulator's batch.
   * Results keep the order of infos, with either a reference or an error message each.
   */
  public @NotNull List<CopyResult> deepCopyReferences(@NotNull List<CopyInfo> infos,
                                                      @NotNull PBXGroup dstGroup,
                                                      boolean removeReference) {
    LOG.assertTrue(dstGroup.getFile() == myProjectFile);

    Notifications notifications = getPendingNotifications();

    List<CopyResult> results = new ArrayList<>();
    // structure is used to collect notifications for targeted projects and fire them after processing
    List<Pair<PBXProjectFile, PBXProjectFileManipulator>> manipulations = new ArrayList<>();
    manipulations.add(Pair.create(myProjectFile, this));
    for (CopyInfo info : infos) {
      PBXReference ref = info.getReference();
      CopyResult result = doDeepCopyReference(info, dstGroup, notifications);
      results.add(result);
      // A failed copy returns a null reference and its source is never removed.
      if (result.getReference() != null && removeReference) {
        PBXProjectFile refFile = ref.getFile();
        PBXProjectFileManipulator manipulator = null;
        for (var manipulation : manipulations) {
          if (manipulation.first == refFile) {
            manipulator = manipulation.second;
            break;
          }
        }
        if (manipulator == null) {
          manipulator = refFile.getManipulator(false);
          manipulations.add(Pair.create(refFile, manipulator));
        }
        // Removal uses the batch of this manipulator, not that of the manipulator owning the
        // source file.
        manipulator.doRemoveReferences(Collections.singletonList(ref), notifications);
      }
    }
    // This manipulator fires only when auto-firing. The others fire unconditionally, which
    // delivers whatever they had pending and re-enables their target cache.
    for (var manipulation : manipulations) {
      PBXProjectFileManipulator manipulator = manipulation.second;
      if (manipulator == this) {
        manipulator.firePendingIfAuto();
      }
      else {
        manipulator.firePendingNotifications();
      }
    }
    return results;
  }

  /**
   * Refuses to copy a reference into one of its own descendants and reports that as an error
   * result. Otherwise the ReferenceCopier visitor either reports success with the first object it
   * created, which is the top-level copy, or failure with a message; the assertions check that
   * exactly one of them is set.
   */
  private @NotNull CopyResult doDeepCopyReference(@NotNull CopyInfo info,
                                                  @NotNull PBXGroup parentGroup,
                                                  @NotNull Notifications notifications) {
    PBXReference reference = info.getReference();
    if (parentGroup.isDescendantOf(reference)) {
      return new CopyResult(null, "Trying to copy reference to its descendant");
    }

    ReferenceCopier copier = new ReferenceCopier(parentGroup, info.getPathProvider(), info.getTargetProvider(), notifications);

    PBXReference result;
    String errorMessage;
    if (reference.accept(copier)) {
      result = copier.getResult();
      LOG.assertTrue(result != null);
      errorMessage = null;
    }
    else {
      errorMessage = copier.getErrorMessage();
      LOG.assertTrue(errorMessage != null);
      result = null;
    }

    return new CopyResult(result, errorMessage);
  }

  /**
   * Removes the reference's build files belonging to removeFrom, then adds the reference to every
   * target in addTo with the phase picked from its file name. A target in both lists ends up with
   * a newly created build file.
   */
  public void changeTargets(@NotNull PBXReference reference,
                            @NotNull List<PBXTarget> removeFrom,
                            @NotNull List<PBXTarget> addTo) {
    LOG.assertTrue(reference.getFile() == myProjectFile);

    Notifications notifications = getPendingNotifications();
    // The build file list is copied before objects are removed from the project file.
    removeBuildFilesFromTargets(new ArrayList<>(reference.findBuildFiles()), removeFrom, notifications);
    addToTargets(notifications, addTo, reference, null, null);

    firePendingIfAuto();
  }

  /**
   * Removes the given build files that belong to any of the given targets, then fires the batch if
   * auto-firing.
   */
  public void removeFromTargets(@NotNull List<PBXBuildFile> buildFiles, @NotNull List<PBXTarget> removeFrom) {
    removeBuildFilesFromTargets(buildFiles, removeFrom, getPendingNotifications());

    firePendingIfAuto();
  }

  /**
   * Keeps only build files whose target is non-null and listed in removeFrom; the others are
   * untouched. Events are recorded only when at least one build file was removed.
   */
  private void removeBuildFilesFromTargets(@NotNull List<PBXBuildFile> buildFiles, @NotNull List<PBXTarget> removeFrom,
                                           @NotNull Notifications notifications) {
    Set<PBXTarget> removeFromSet = new HashSet<>(removeFrom);

    List<PBXBuildFile> toRemove = new ArrayList<>();
    for (PBXBuildFile buildFile : buildFiles) {
      PBXTarget target = buildFile.getTarget();
      if (target != null && removeFromSet.contains(target)) {
        toRemove.add(buildFile);
      }
    }

    if (!toRemove.isEmpty()) {
      doRemoveObjects(toRemove, notifications);
      notifications.buildFilesChanged();
    }
  }

  /**
   * Maps a file name to the build phase it normally belongs in. Null gives null. An unknown type
   * or sourcecode.glsl gives RESOURCES. Headers give HEADERS, other source code gives SOURCES,
   * framework wrappers and libraries give FRAMEWORKS, and a type whose language is Rez gives REZ.
   * Everything else falls back to RESOURCES, so only a null name yields no phase.
   */
  public static @Nullable PhaseType getSuitableBuildPhaseType(@Nullable String fileName) {
    if (fileName == null) return null;

    AppleFileType fileType = AppleFileTypeManager.getInstance().findFileTypeByFilename(fileName);
    if (fileType == null || fileType.getId().equals("sourcecode.glsl")) {
      return PBXBuildPhase.Type.RESOURCES;
    }

    if (fileType.isSourceCode()) {
      return fileType.isHeader() ? PBXBuildPhase.Type.HEADERS : PBXBuildPhase.Type.SOURCES;
    }

    if (fileType.isFrameworkWrapper() || fileType.isLibrary()) {
      return PBXBuildPhase.Type.FRAMEWORKS;
    }

    AppleLanguage language = AppleLanguage.findById(fileType.getLanguage());
    if (language == AppleLanguage.REZ) {
      return PBXBuildPhase.Type.REZ;
    }

    return PBXBuildPhase.Type.RESOURCES;
  }

  /**
   * The LinkedHashSet drops duplicate targets while keeping their order, so a target listed twice
   * gets a single build file.
   */
  private void addToTargets(@NotNull Notifications notifications,
                            @NotNull Collection<PBXTarget> targets,
                            @NotNull PBXReference reference,
                            PhaseType phaseType,
                            @Nullable Collection<PBXBuildFile> phasePrototype) {
    for (PBXTarget target : new LinkedHashSet<>(targets)) {
      addToTargetInternal(notifications, target, reference, phaseType, phasePrototype);
    }
  }

  /**
   * Adds the reference to one target in the given phase type, or in a phase chosen from its name
   * when phaseType is null, then fires if auto-firing.
   */
  public void addToTarget(@NotNull PBXTarget target, @NotNull PBXReference reference, PhaseType phaseType) {
    addToTargetInternal(getPendingNotifications(), target, reference, phaseType, null);

    firePendingIfAuto();
  }

  /**
   * If the target has no build phase of the chosen type, the reference is skipped and no event is
   * recorded.
   */
  private void addToTargetInternal(@NotNull Notifications notifications,
                                   @NotNull PBXTarget target,
                                   @NotNull PBXReference reference,
                                   PhaseType phaseType,
                                   @Nullable Collection<PBXBuildFile> phasePrototype) {
    if (phaseType == null) {
      phaseType = getSuitableBuildPhaseType(reference.getFileName());
    }

    PBXBuildPhase phase = phaseType == null ? null : target.getBuildPhase(phaseType);
    if (phase != null) {
      addToBuildPhaseInternal(notifications, target, phase, reference, phasePrototype);
    }
  }

  /**
   * Adds the reference to an explicit phase of the target and returns the new build file, firing
   * if auto-firing.
   */
  public PBXBuildFile addToBuildPhase(@NotNull PBXTarget target, @NotNull PBXBuildPhase phase, @NotNull PBXReference reference) {
    var buildFile = addToBuildPhaseInternal(getPendingNotifications(), target, phase, reference, null);

    firePendingIfAuto();
    return buildFile;
  }

  /**
   * Creates one PBXBuildFile per call, with no check for an existing build file of the same
   * reference in the phase. When copying, the first prototype build file from the same phase type
   * donates its attributes. The build file is then registered, appended to the phase's files, and
   * recorded in the project file's build file index. Framework phases record a build settings
   * change; all other phases record a build files change.
   */
  private PBXBuildFile addToBuildPhaseInternal(@NotNull Notifications notifications,
                                               @NotNull PBXTarget target,
                                               @NotNull PBXBuildPhase phase,
                                               @NotNull PBXReference reference,
                                               @Nullable Collection<PBXBuildFile> phasePrototype) {
    LOG.assertTrue(target.getFile() == myProjectFile);
    LOG.assertTrue(reference.getFile() == myProjectFile);

    PBXBuildFile buildFile = new PBXBuildFile(myProjectFile);

    PBXBuildFile proto = findPrototypeInPhase(phase.getType(), phasePrototype);
    if (proto != null) {
      buildFile.putAll(proto);
    }

    // Set after putAll so the prototype's fileRef, which points to the source reference of a copy,
    // is replaced by the new reference.
    buildFile.setAttribute("fileRef", reference.createReference());

    addObjectNotifying(buildFile, notifications);

    phase.addFile(buildFile.createReference());
    myProjectFile.updateBuildFile(reference, buildFile, target, phase);

    if (phase.getType() == PBXBuildPhase.Type.FRAMEWORKS) {
      notifications.buildSettingsChanged();
    }
    else {
      notifications.buildFilesChanged();
    }

    return buildFile;
  }

  /**
   * Returns the first prototype whose phase exists and has the same type as phaseType; null when
   * no prototypes were given or none match.
   */
  private static @Nullable PBXBuildFile findPrototypeInPhase(@NotNull PhaseType phaseType, @Nullable Collection<PBXBuildFile> phasePrototype) {
    if (phasePrototype == null) {
      return null;
    }

    for (PBXBuildFile buildFile : phasePrototype) {
      PBXBuildPhase phase = buildFile.getPhase();
      if (phase != null) {
        PhaseType type = phase.getType();
        if (type != null && phaseType.equals(type)) {
          return buildFile;
        }
      }
    }

    return null;
  }

  /**
   * Writes name, path, sourceTree and, where it applies, a refreshed lastKnownFileType onto a
   * reference. Either name or path is required. With a parent, the canonical path is turned into a
   * (source tree, relative path) pair, and name defaults to the file name. The name is stored only
   * when it differs from the stored path, and a path of . is not stored. Example: name a.m, path
   * /proj/src/a.m, parent resolving to /proj/src, sourceTree <group> gives path a.m, no name and
   * sourceTree <group>.
   */
  private void updateNamePathSourceTree(@NotNull PBXReference reference,
                                        @Nullable PBXReference parent,
                                        @Nullable String name,
                                        @Nullable String path,
                                        @Nullable String sourceTree) {
    LOG.assertTrue(name != null || path != null);

    path = path == null ? null : FileUtil.toCanonicalPath(path);

    // Inside a variant group, the reference is named after its language directory and the group
    // after the file. /p/en.lproj/Main.strings gives reference name en and group name
    // Main.strings.
    if (path != null && parent instanceof PBXVariantGroup) {
      name = FileUtilRt.getNameWithoutExtension((new File(path)).getParentFile().getName());
      parent.setAttribute("name", (new File(path)).getName());
    }

    if (path != null && parent != null) {
      PathInfo i = resolvePathAgainstSourceTree(parent, path, sourceTree);
      sourceTree = i.getSourceTree();
      if (name == null) {
        name = (new File(path)).getName();
      }
      path = i.getPath();
    }

    // A name equal to the stored path adds nothing, so it is cleared; a previous name is also
    // cleared this way.
    if (name != null && !name.equals(path)) {
      reference.setAttribute("name", name);
    }
    else {
      reference.setAttribute("name", null);
    }

    if (path != null && !".".equals(path)) {
      reference.setAttribute("path", path);
    }
    else {
      reference.setAttribute("path", null);
    }

    // Without a parent the caller's sourceTree is written as is, so calls without a parent must
    // pass a non-null one.
    LOG.assertTrue(sourceTree != null);
    reference.setAttribute("sourceTree", sourceTree);

    // Only references that already carry lastKnownFileType and are not folders get their type
    // re-derived from the current file name, which is how a rename that changes the extension
    // updates the type.
    String fileTypeId = reference.getAttribute("lastKnownFileType", null);
    if (fileTypeId != null) {
      AppleFileType fileType = reference.getFileType();
      if (fileType != null && !fileType.isFolder()) {
        fileTypeId = AppleFileTypeManager.getInstance().getSuitableFileTypeIdByFilename(reference.getFileName(), false);
        reference.setAttribute("lastKnownFileType", fileTypeId);
      }
    }
  }

  /**
   * Converts an absolute or relative path into what is stored for a reference under parentGroup.
   * SDKROOT, DEVELOPER_DIR and BUILT_PRODUCTS_DIR keep the path verbatim. SOURCE_ROOT makes an
   * absolute path relative to the project base directory. <absolute> keeps it, requiring it to be
   * absolute. In all other cases the group's resolved path is the base; if that is unknown, the
   * path must be absolute and is stored as <absolute>.
   */
  private @NotNull PathInfo resolvePathAgainstSourceTree(@NotNull PBXReference parentGroup, @NotNull String path, @Nullable String srcTree) {
    if ("SDKROOT".equals(srcTree) ||
        "DEVELOPER_DIR".equals(srcTree) ||
        "BUILT_PRODUCTS_DIR".equals(srcTree)) {
      return new PathInfo(srcTree, path);
    }

    if ("SOURCE_ROOT".equals(srcTree)) {
      if (FileUtil.isAbsolute(path)) {
        File src = new File(path);
        File dst = new File(myProjectFile.getBaseDir().getPath());
        return buildRelativePath(src, dst, "SOURCE_ROOT");
      }

      return new PathInfo(srcTree, path);
    }

    if ("<absolute>".equals(srcTree)) {
      LOG.assertTrue(FileUtil.isAbsolute(path));
      return new PathInfo(srcTree, path);
    }

    String rootPath = parentGroup.resolvePath();

    if (rootPath == null) {
      LOG.assertTrue(FileUtil.isAbsolute(path));
      return new PathInfo("<absolute>", path);
    }

    // With <group>, the path is first re-rooted under the group's path, then always stored
    // relative to the group.
    boolean groupOrig = "<group>".equals(srcTree);
    if (groupOrig) {
      path = pathFromGroupPath(path, rootPath);
    }

    File rootFile = new File(rootPath);
    File pathFile = new File(path);

    String type = srcTree == null ? "<group>" : srcTree;
    // For a null or other source tree, a path inside the group (or equal to it) is stored relative
    // to the group, with a null tree written as <group>.
    if (groupOrig || VfsUtilCore.isAncestor(rootFile, pathFile, false)) {
      return buildRelativePath(pathFile, rootFile, type);
    }

    File baseFile = new File(myProjectFile.getBaseDir().getPath());
    // A path outside the group but strictly inside the project base directory switches to
    // SOURCE_ROOT. Example: group /proj/src, path /proj/lib/x.m and a null tree give SOURCE_ROOT
    // with lib/x.m.
    if (VfsUtilCore.isAncestor(baseFile, pathFile, true)) {
      return buildRelativePath(new File(path), baseFile, "SOURCE_ROOT");
    }

    return buildRelativePath(pathFile, rootFile, type);
  }

  /**
   * Appends the new phase at the end of the target's buildPhases list.
   */
  public PBXBuildPhase addBuildPhase(@NotNull PhaseType type,
                                     @NotNull Map<String, Object> values,
                                     @Nullable PBXTarget target) {
    return addBuildPhase(type, values, target, -1);
  }

  /**
   * Creates a phase object whose class matches the type name. A name unknown to PBXBuildPhase.Type
   * gives a generic PBXBuildPhase of that type; a known type without its own case here falls to
   * the default branch, which creates a sources phase. The phase is registered and, when target is
   * non-null, linked into the target's buildPhases list.
   */
  public PBXBuildPhase addBuildPhase(@NotNull PhaseType type,
                                     @NotNull Map<String, Object> values,
                                     @Nullable PBXTarget target,
                                     int index) {
    PBXBuildPhase phase;
    PBXBuildPhase.Type theType = PBXBuildPhase.Type.typeFromName(type.getName());
    if (theType == null) {
      phase = new PBXBuildPhase(myProjectFile, type);
    }
    else {
      switch (theType) {
        case COPY_FILES:
          phase = new PBXCopyFilesBuildPhase(myProjectFile);
          break;
        case SOURCES:
          phase = new PBXSourcesBuildPhase(myProjectFile);
          break;
        case FRAMEWORKS:
          phase = new PBXFrameworksBuildPhase(myProjectFile);
          break;
        case RESOURCES:
          phase = new PBXResourcesBuildPhase(myProjectFile);
          break;
        case REZ:
          phase = new PBXRezBuildPhase(myProjectFile);
          break;
        case HEADERS:
          phase = new PBXHeadersBuildPhase(myProjectFile);
          break;
        case SHELL_SCRIPT:
          // Shell script phases start with empty inputPaths and outputPaths lists.
          PBXShellScriptBuildPhase shellPhase = new PBXShellScriptBuildPhase(myProjectFile);
          shellPhase.setAttribute("inputPaths", new ArrayList<String>());
          shellPhase.setAttribute("outputPaths", new ArrayList<String>());
          phase = shellPhase;
          break;
        default:
          phase = new PBXSourcesBuildPhase(myProjectFile);
          break;
      }
    }

    // Written before values are applied, so a runOnlyForDeploymentPostprocessing entry in values
    // replaces this default.
    phase.setAttribute("runOnlyForDeploymentPostprocessing", "0");

    for (String key : values.keySet()) {
      Object object = values.get(key);
      // In list values, PbxId items become ObjectReferences into this project file and strings are
      // kept; items of any other type are left out of the stored list.
      if (object instanceof List) {
        List<Object> list = new ArrayList<>();
        for (Object aList : (List<?>)object) {
          if (aList instanceof PbxId) {
            list.add(new ObjectReference((PbxId)aList, myProjectFile));
          }
          else if (aList instanceof String) {
            list.add(aList);
          }
        }
        phase.setAttribute(key, list);
      }
      else {
        // Non-list values are stored as their String.valueOf text, for example an Integer 8
        // becomes "8".
        phase.setAttribute(key, String.valueOf(object));
      }
    }

    addObjectNotifying(phase, getPendingNotifications());

    // With no target, the phase is registered but no target refers to it. A non-negative index
    // inserts it at that position in buildPhases; a negative index appends.
    if (target != null) {
      if (index < 0) {
        target.addToAttributeList("buildPhases", phase.createReference());
      }
      else {
        target.addToAttributeList("buildPhases", phase.createReference(), index);
      }
    }

    return phase;
  }

  /**
   * Runs the caller's edits on the phase object. Whatever it changed is reported as a targets
   * change, then the batch fires if auto-firing.
   */
  public <T extends PBXBuildPhase> void changeBuildPhase(@NotNull T object, @NotNull Consumer<T> manipulation) {
    manipulation.accept(object);
    getPendingNotifications().targetsChanged();
    firePendingIfAuto();
  }

  /**
   * Creates an empty main group and makes it the project's mainGroup; used when the project object
   * has none yet.
   */
  @NotNull
  private PBXGroup addMainGroup(@NotNull Notifications notifications) {
    PBXGroup group = new PBXGroup(myProjectFile);
    group.setAttribute("children", Collections.<ObjectReference>emptyList());
    group.setAttribute("sourceTree", "<group>");
    addObjectNotifying(group, notifications);

    myProjectFile.getProjectObject().setAttribute("mainGroup", group.createReference());

    return group;
  }

  /**
   * Parent null means the group goes under the project's main group.
   */
  public @NotNull PBXGroup addGroup(@Nullable @NonNls String sourceTree, @Nullable @NonNls String name, @Nullable String path) {
    return addGroup(sourceTree, name, path, null);
  }

  /**
   * Adds or reuses a group by name under the main group, without firing; used for the Frameworks
   * and Products groups.
   */
  @NotNull
  private PBXGroup addGroupToMain(@NotNull Notifications notifications,
                                  @Nullable @NonNls String sourceTree,
                                  @Nullable @NonNls String name,
                                  @Nullable @NonNls String path) {
    return addGroupInternal(notifications, sourceTree, name, path, null, true, false);
  }

  /**
   * Same as the five-argument form with forceAdd false, so an existing child group of the same
   * display name is reused.
   */
  public @NotNull PBXGroup addGroup(@Nullable String sourceTree,
                                    @Nullable @NonNls String name,
                                    @Nullable @NonNls String path,
                                    @Nullable PBXGroup parent) {
    return addGroup(sourceTree, name, path, parent, false);
  }

  /**
   * Adds or reuses a group under an explicit parent, without firing.
   */
  @NotNull
  private PBXGroup addGroupToParent(@NotNull Notifications notifications,
                                    @Nullable @NonNls String sourceTree,
                                    @Nullable @NonNls String name,
                                    @Nullable @NonNls String path,
                                    @Nullable PBXGroup parent) {
    return addGroupInternal(notifications, sourceTree, name, path, parent, true, false);
  }

  /**
   * With forceAdd false, a matching existing child group is returned instead of creating a new
   * one; fires the batch if auto-firing.
   */
  public @NotNull PBXGroup addGroup(@Nullable @NonNls String sourceTree,
                                    @Nullable @NonNls String name,
                                    @Nullable @NonNls String path,
                                    @Nullable PBXGroup parent,
                                    boolean forceAdd) {
    PBXGroup group = addGroupInternal(getPendingNotifications(), sourceTree, name, path, parent, true, forceAdd);
    firePendingIfAuto();
    return group;
  }

  /**
   * Finds or creates a group. The parent defaults to the main group, which is created if the
   * project has none. Unless forceAdd is set, the first direct child that is a PBXGroup with a
   * display name equal to name (or to path when name is null) is returned unchanged. A new group
   * starts with no children and gets its name, path and source tree relative to the parent. A
   * group named Products becomes the project's productRefGroup when that attribute is missing or
   * no longer resolves.
   */
  @NotNull
  private PBXGroup addGroupInternal(@NotNull Notifications notifications,
                                    @Nullable @NonNls String sourceTree,
                                    @Nullable @NonNls String name,
                                    @Nullable @NonNls String path,
                                    @Nullable PBXGroup parent,
                                    boolean addToParent,
                                    boolean forceAdd) {
    if (parent != null) {
      LOG.assertTrue(parent.getFile() == myProjectFile);
    }

    PBXProject project = myProjectFile.getProjectObject();
    parent = parent != null ? parent : project.getMainGroup();

    if (parent == null) { // can only happen when added to the main
      parent = addMainGroup(notifications);
    }

    if (!forceAdd) {
      List<PBXReference> children = parent.resolveAttributeList("children", PBXReference.class);
      String namePath = name == null ? path : name;

      for (PBXReference ref : children) {
        // Only direct children are compared; when both name and path are null, equals(null) never
        // matches, so a new group is always created.
        if (ref instanceof PBXGroup && ref.getDisplayName().equals(namePath)) {
          return (PBXGroup)ref;
        }
      }
    }

    PBXGroup group = new PBXGroup(myProjectFile);
    group.setAttribute("children", Collections.<ObjectReference>emptyList());
    updateNamePathSourceTree(group, parent, name, path, sourceTree);

    // With addToParent false, the group is registered but not listed among the parent's children;
    // addLinkedProject uses this for a products group that is reachable only through
    // projectReferences.
    addObject(group, addToParent ? parent : null, notifications);

    if ("Products".equals(name)) {
      ObjectReference groupRef = project.getAttribute("productRefGroup", ObjectReference.class);
      if (groupRef == null || groupRef.resolveObject() == null) {
        project.setAttribute("productRefGroup", group.createReference());
      }
    }

    notifications.referencesChanged();

    return group;
  }

  /**
   * A null target means every target of this project. The name gets .framework appended, so Foo
   * becomes Foo.framework.
   */
  public void addFramework(@NotNull String frameworkName, @Nullable PBXTarget target) {
    PBXTarget[] targets = target != null ? new PBXTarget[]{target} : getAllTargets();
    addFrameworkOrLibrary(frameworkName + ".framework", targets);
  }

  public void addFrameworkOrLibrary(@NotNull String fileName, @NotNull PBXTarget @NotNull [] targets) {
    addFrameworkOrLibrary(null, fileName, targets);
  }

  /**
   * Places the framework or library in a Frameworks group under the main group, creating it if
   * needed, and adds it to the given targets' frameworks phase.
   */
  public void addFrameworkOrLibrary(@Nullable VirtualFile libFile, @NotNull String fileName, @NotNull PBXTarget @NotNull [] targets) {
    Notifications notifications = getPendingNotifications();

    PBXGroup group = addGroupToMain(notifications, "<group>", "Frameworks", null);
    addFrameworkToGroup(notifications, fileName, libFile, targets, group);

    firePendingIfAuto();
  }

  /**
   * Finds an Other Frameworks group through findGroupByName; if there is none, creates it under
   * Frameworks, which is itself created if missing. The framework is added to no target.
   */
  public void addOtherFramework(@NotNull String frameworkName) {
    Notifications notifications = getPendingNotifications();

    PBXGroup otherFrameworksGroup = myProjectFile.findGroupByName("Other Frameworks");
    if (otherFrameworksGroup == null) {
      PBXGroup frameworksGroup = myProjectFile.findGroupByName("Frameworks");
      if (frameworksGroup == null) {
        frameworksGroup = addGroupToMain(notifications, "<group>", "Frameworks", null);
      }

      otherFrameworksGroup = addGroupToParent(notifications, "<group>", "Other Frameworks", null, frameworksGroup);
    }
    addFrameworkToGroup(notifications, frameworkName + ".framework", null, PBXTarget.EMPTY_ARRAY, otherFrameworksGroup);

    firePendingIfAuto();
  }

  /**
   * Either reuses a child of group with the same name, adding it to the targets' FRAMEWORKS phase,
   * or creates a new file reference. The path of a new reference comes from libFile as an absolute
   * path, otherwise from the SDK search. A name ending in .framework that is not found anywhere
   * falls back to Library/Frameworks/<name> under DEVELOPER_DIR. Any other unfound name is not
   * added at all.
   */
  private void addFrameworkToGroup(@NotNull Notifications notifications,
                                   @NotNull String fileName,
                                   @Nullable VirtualFile libFile,
                                   @NotNull PBXTarget @NotNull [] targets,
                                   @NotNull PBXGroup group) {
    List<PBXReference> children = group.resolveAttributeList("children", PBXReference.class);
    PBXReference framework = null;
    // Reuse is considered only without a libFile or for .framework and .dylib files; a libFile
    // with any other name, such as a .a archive, always gets a new reference.
    if (libFile == null || libFile.getName().endsWith(".framework") || libFile.getName().endsWith(".dylib")) {
      for (PBXReference child : children) {
        if (!fileName.equals(child.getName())) {
          continue;
        }
        framework = child;
        break;
      }
    }

    if (framework != null) { // reuse existing reference
      addToTargets(notifications, Arrays.asList(targets), framework, PBXBuildPhase.Type.FRAMEWORKS, null);
    }
    else {
      var path = libFile != null ? Couple.of(libFile.getPath(), "<absolute>") : findFrameworkOrLibraryPath(targets, fileName);
      if (path != null) {
        addFileReference(notifications, path.getFirst(), targets, group, path.getSecond(), PBXBuildPhase.Type.FRAMEWORKS);
      }
      else if(fileName.endsWith(".framework")) {
        addFileReference(notifications, String.format("Library/Frameworks/%s", fileName), targets, group,
                         "DEVELOPER_DIR", PBXBuildPhase.Type.FRAMEWORKS);
      }
    }
  }

  /**
   * Links another project into this one. A reference to the other project's .xcodeproj directory
   * (the parent of its pbxproj file) goes into the main group. A new Products group is created,
   * and a projectReferences entry pairs the two. For each linked target that has a
   * productReference, a container item proxy and a PBXReferenceProxy are added to that group. The
   * proxy copies the product's file type, path and source tree. Targets without a product
   * reference are skipped. Linking a project to itself is asserted against.
   */
  @NotNull
  public PBXReference addLinkedProject(@NotNull PBXProjectFile linked) {
    LOG.assertTrue(linked != myProjectFile);

    VirtualFile anotherProjectFile = linked.getPBXProjFile().getParent();
    PBXProject project = myProjectFile.getProjectObject();

    Notifications notifications = getPendingNotifications();

    PBXGroup mainGroup = project.getMainGroup();
    if (mainGroup == null) {
      mainGroup = addMainGroup(notifications);
    }

    PBXReference anotherRef = addFileReference(notifications, anotherProjectFile.getPath(), PBXTarget.EMPTY_ARRAY, mainGroup, "<group>", (PBXBuildPhase.PhaseType)null);
    // forceAdd makes this a fresh group even if a Products group exists, and addToParent false
    // keeps it out of the main group's children; it is found only through the ProductGroup key
    // below.
    PBXGroup productsGroup = addGroupInternal(notifications, "<group>", "Products", null, project.getMainGroup(), false, true);

    // The list is fetched for modification, extended and written back with setAttribute, so the
    // project object sees the updated list.
    List<Map> references = project.getAttributeListForModification("projectReferences", Map.class);
    PBXDictionary projectRef = new PBXDictionary(myProjectFile);
    projectRef.put("ProductGroup", productsGroup.createReference());
    projectRef.put("ProjectRef", anotherRef.createReference());
    references.add(projectRef);
    project.setAttribute("projectReferences", references);

    List<PBXTarget> targets = linked.getTargets(null);
    for (PBXTarget target : targets) {
      PBXContainerItemProxy proxy = new PBXContainerItemProxy(myProjectFile);
      PBXFileReference targetRef = target.resolveAttribute("productReference", PBXFileReference.class);
      if (targetRef == null) continue;

      proxy.setAttribute("containerPortal", anotherRef.createReference());
      proxy.setAttribute("proxyType", "2");
      proxy.setAttribute("remoteGlobalIDString", targetRef.createReference());
      proxy.setAttribute("remoteInfo", target.getDisplayName());

      addObjectNotifying(proxy, notifications);

      PBXReferenceProxy reference = new PBXReferenceProxy(myProjectFile);
      reference.setAttribute("fileType", targetRef.getAttribute("explicitFileType", String.class));
      reference.setAttribute("path", targetRef.getAttribute("path", String.class));
      reference.setAttribute("remoteRef", proxy.createReference());
      reference.setAttribute("sourceTree", targetRef.getAttribute("sourceTree", String.class));

      addObject(reference, productsGroup, notifications);
    }

    // Linking affects projects, targets, references and build files, so all four kinds of event
    // are recorded.
    appendLinkedProjectEvents(notifications);

    firePendingIfAuto();
    return anotherRef;
  }

  /**
   * Searches in this order and returns the first hit with its source tree. The developer
   * frameworks give DEVELOPER_DIR. Then the base SDK of every build configuration of every given
   * target is tried, then every SDK known to the SDK manager; these give SDKROOT. Returned paths
   * are relative to the matching home directory. Null means nothing was found.
   */
  private @Nullable Couple<String> findFrameworkOrLibraryPath(@NotNull PBXTarget[] targets, @NotNull String shortFileName) {
    String path = findFrameworkInSdk((AppleSdk)null, shortFileName);
    if (path != null) {
      return Couple.of(path, "DEVELOPER_DIR");
    }

    for (PBXTarget t : targets) {
      for (XCBuildConfiguration configuration : t.getBuildConfigurations()) {
        XCCoreBuildSettings buildSettings = XCCoreBuildSettings.getRawCoreBuildSettings(configuration);
        AppleSdk sdk = buildSettings.getBaseSdk();
        if (sdk != null) {
          path = findFrameworkInSdk(sdk, shortFileName);
          if (path != null) {
            return Couple.of(path, "SDKROOT");
          }
        }
      }
    }

    for (AppleSdk sdk : AppleSdkManager.getInstance().getSdks()) {
      path = findFrameworkInSdk(sdk, shortFileName);

      if (path != null) {
        return Couple.of(path, "SDKROOT");
      }
    }

    return null;
  }

  /**
   * Finds the first file whose name equals fileName exactly. With an SDK, its frameworks are
   * searched and then its libraries. Without one, the developer frameworks are found through the
   * project's DEVELOPER_DIR build setting. The found path has the home prefix and one leading
   * slash removed. Example: home /X/SDK and a match at
   * /X/SDK/System/Library/Frameworks/Foo.framework give System/Library/Frameworks/Foo.framework.
   */
  private @Nullable String findFrameworkInSdk(@Nullable AppleSdk sdk, @NotNull String fileName) {
    CommonProcessors.FindFirstProcessor<VirtualFile> processor = new CommonProcessors.FindFirstProcessor<>() {
      @Override
      protected boolean accept(VirtualFile file) {
        return file.getName().equals(fileName);
      }
    };

    String homePath;
    if (sdk != null) {
      homePath = sdk.getHomePath();
      sdk.processFrameworkFiles(processor);
      sdk.processLibraryFiles(processor);
    }
    else {
      BuildSettingsProvider settings = myProjectFile.getBuildSettingsProvider();
      homePath = settings.getBuildSetting("DEVELOPER_DIR").getAbsolutePath();
      AppleSdk.processDeveloperFrameworkFiles(settings, processor);
    }

    // A match is ignored when the home path is unknown, because there is no prefix to strip.
    if (processor.isFound() && homePath != null) {
      String result = processor.getFoundValue().getPath().substring(homePath.length());
      return result.charAt(0) == '/' ? result.substring(1) : result;
    }

    return null;
  }

  /**
   * Creates and registers a package product dependency that is not yet attached to any target; the
   * package reference is optional.
   */
  @TestOnly
  public @NotNull XCSwiftPackageProductDependency createSwiftPackageProductDependency(@Nullable XCRemoteSwiftPackageReference packageReference,
                                                                                      @NotNull String productName) {
    Notifications notifications = getPendingNotifications();
    XCSwiftPackageProductDependency dependency = new XCSwiftPackageProductDependency(myProjectFile);
    if (packageReference != null) {
      dependency.setAttribute("package", packageReference.createReference());
    }
    dependency.setAttribute("productName", productName);

    addObjectNotifying(dependency, notifications);
    firePendingIfAuto();
    return dependency;
  }

  /**
   * Appends the dependency to the target's packageProductDependencies and records a build settings
   * change.
   */
  @TestOnly
  public void addSwiftPackageProductDependency(@NotNull PBXTarget target,
                                               @NotNull XCSwiftPackageProductDependency dependency) {
    getPendingNotifications().buildSettingsChanged();
    target.addToAttributeList("packageProductDependencies", dependency.createReference());
    firePendingIfAuto();
  }

  /**
   * Removes the dependency's reference from the target's packageProductDependencies; the
   * dependency object itself stays registered.
   */
  @TestOnly
  public void removeSwiftPackageProductTargetDependency(@NotNull PBXTarget target,
                                                        @NotNull XCSwiftPackageProductDependency dependency) {
    getPendingNotifications().buildSettingsChanged();
    target.removeFromAttributeList("packageProductDependencies", dependency.createReference());
    firePendingIfAuto();
  }

  /**
   * Creates a native target with the given product type. When the platform knows the product type
   * and its default package type names a product reference, a PBXFileReference is registered in
   * the main group's Products group and set as the target's productReference. Its attributes are
   * filled in the callback, which initTarget runs after the target has its name and is registered.
   * This way the product path is resolved against the set-up target and dynamicProperties. Without
   * a platform, product type, package type or reference name, no product reference is created.
   */
  public @NotNull PBXTarget addNativeTarget(@NotNull String name,
                                            @NotNull String type,
                                            @NotNull Map<String, Object> dynamicProperties,
                                            @Nullable ApplePlatform platform) {
    Notifications notifications = getPendingNotifications();
    PBXNativeTarget target = new PBXNativeTarget(myProjectFile);
    target.setAttribute("productType", type);

    AppleProductType productType = platform == null ? null : platform.findProductType(type);
    ApplePackageType packageType = productType == null ? null : productType.getDefaultPackageType();
    String productReferenceName;
    PBXFileReference productReference;
    if (packageType != null) {
      productReferenceName = packageType.getProductReferenceName();
      if (productReferenceName != null) {
        productReference = new PBXFileReference(myProjectFile);
        addObject(productReference, addGroupToMain(notifications, "<group>", "Products", null), notifications);
        target.setAttribute("productReference", productReference.createReference());
      }
      else {
        productReference = null;
      }
    }
    else {
      productReference = null;
      productReferenceName = null;
    }

    // The callback captures productReference, packageType and productReferenceName, so it is
    // passed only when a product reference exists.
    initTarget(name, target, productReference == null ? null : () -> {
      productReference.setAttribute("explicitFileType", packageType.getProductReferenceFileType());
      productReference.setAttribute("includeInIndex", "0");
      productReference.setAttribute("path", BuildSettingsResolver.resolveValue(productReferenceName, myProjectFile, target, dynamicProperties, platform));
      productReference.setAttribute("sourceTree", "BUILT_PRODUCTS_DIR");
    }, notifications);
    firePendingIfAuto();
    return target;
  }

  /**
   * Creates a target that runs an external build tool with the given arguments and has build
   * settings passed in its environment.
   */
  public @NotNull PBXTarget addLegacyTarget(@NotNull String name,
                                            @NotNull String buildToolPath,
                                            @NotNull String buildToolArgsString) {
    Notifications notifications = getPendingNotifications();
    PBXLegacyTarget target = new PBXLegacyTarget(myProjectFile);
    target.setAttribute("buildToolPath", buildToolPath);
    target.setAttribute("buildArgumentsString", buildToolArgsString);
    target.setAttribute("passBuildSettingsInEnvironment", "1");
    initTarget(name, target, null, notifications);
    firePendingIfAuto();
    return target;
  }

  /**
   * Gives a new target an empty configuration list (registered first, with no default
   * configuration name) and empty phase, rule and dependency lists. name is used for both name and
   * productName. The target is then registered and appended to the project's targets. The optional
   * update runs only after that, followed by reference and target change events.
   */
  private void initTarget(@NotNull String name, @NotNull PBXTarget target, @Nullable Runnable update, @NotNull Notifications notifications) {
    XCConfigurationList cfgList = new XCConfigurationList(myProjectFile);
    cfgList.setAttribute("buildConfigurations", Collections.emptyList());
    cfgList.setAttribute("defaultConfigurationIsVisible", "0");
    addObject(cfgList, null, notifications);

    target.setAttribute("buildConfigurationList", cfgList.createReference());
    target.setAttribute("buildPhases", Collections.emptyList());
    target.setAttribute("buildRules", Collections.emptyList());
    target.setAttribute("dependencies", Collections.emptyList());
    target.setAttribute("name", name);
    target.setAttribute("productName", name);
    addObjectNotifying(target, notifications);

    PBXProject project = myProjectFile.getProjectObject();
    project.addToAttributeList("targets", target.createReference());

    if (update != null) {
      update.run();
    }

    notifications.referencesChanged();
    notifications.targetsChanged();
  }

  /**
   * Removes a target and everything that points to it. First, dependencies on it in every other
   * project of the workspace are removed through that project's manipulator, which fires at once.
   * Then the target's own objects are collected: configurations and their list, build files and
   * phases, build rules, its dependencies with proxies, and dependencies of other targets in this
   * project on it. The product reference is removed as a reference, so its group membership is
   * handled too.
   */
  public void removeTarget(@NotNull PBXTarget target) {
    // remove target dependencies in other projects
    PBXProjectFile thisProject = target.getFile();

    CoreXcodeWorkspace workspace = CoreXcodeWorkspace.getInstance(myProjectFile.getProject());
    // Without a workspace, only this project's own objects are cleaned up.
    Collection<PBXProjectFile> allProjects = workspace != null ? workspace.getAllProjects() : Collections.emptyList();
    for (PBXProjectFile project : allProjects) {
      if (project == myProjectFile) continue;

      PBXProjectFileManipulator manipulator = project.getManipulator(false);

      for (PBXTargetDependency dependency : findTargetDependenciesInProject(project, target)) {
        manipulator.doRemoveTargetDependency(dependency, manipulator.getPendingNotifications());
      }

      manipulator.firePendingNotifications();
    }

    // collect all related objects to remove
    List<PBXObject> objects = new ArrayList<>();
    List<PBXReference> refs = new ArrayList<>();
    objects.add(target);
    objects.addAll(target.getBuildConfigurationList().getConfigurations());
    objects.add(target.getBuildConfigurationList());
    for (PBXBuildPhase phase : target.getBuildPhases()) {
      objects.addAll(phase.getFiles());
      objects.add(phase);
    }
    objects.addAll(target.getBuildRules());
    for (PBXTargetDependency dependency : target.getDependencies()) {
      addDependencyObjects(dependency, objects);
    }
    for (PBXTargetDependency dependency : findTargetDependenciesInProject(thisProject, target)) {
      addDependencyObjects(dependency, objects);
    }

    if (target instanceof PBXNativeTarget) {
      ContainerUtil.addIfNotNull(refs, ((PBXNativeTarget)target).getProductReference());
    }

    // Reversed so contained objects and dependencies are removed before their containers, leaving
    // the target itself last.
    Collections.reverse(objects);

    Notifications notifications = getPendingNotifications();
    doRemoveReferences(refs, notifications);
    doRemoveObjects(objects, notifications);

    firePendingIfAuto();
  }

  /**
   * Collects dependencies of other targets in the given project whose resolved target is this
   * exact object; the target's own dependencies are not included.
   */
  private static @NotNull List<PBXTargetDependency> findTargetDependenciesInProject(@NotNull PBXProjectFile project, @NotNull PBXTarget target) {
    List<PBXTargetDependency> result = new SmartList<>();
    for (PBXTarget projectTarget : project.getTargets(null)) {
      if (projectTarget == target) continue;
      for (PBXTargetDependency dependency : projectTarget.getDependencies()) {
        if (dependency.resolveTarget() == target) {
          result.add(dependency);
        }
      }
    }
    return result;
  }

  /**
   * Adds a dependency of addTo on another target. The proxy's containerPortal is the project
   * object when both targets share this file; otherwise it is the reference of a linked project
   * for the other file. If there is no such link, a RuntimeException is thrown. The proxy records
   * the dependency's id string and name, and a PBXTargetDependency pointing at both the target and
   * the proxy is appended to addTo's dependencies. No check is made for an existing identical
   * dependency.
   */
  public @NotNull PBXTargetDependency addTargetDependency(@NotNull PBXTarget addTo, @NotNull PBXTarget dependency) {
    Notifications notifications = getPendingNotifications();
    PBXContainerItemProxy proxy = new PBXContainerItemProxy(myProjectFile);

    PBXObject parentRef = null;
    PBXProjectFile parentProjectFile = dependency.getFile();
    if (parentProjectFile != myProjectFile) {
      for (PBXReference reference : myProjectFile.findReferences(parentProjectFile.getXcodeProjFile())) {
        if (reference.isLinkedProject()) {
          parentRef = reference;
          break;
        }
      }
      if (parentRef == null) {
        throw new RuntimeException("Project " + parentProjectFile + " should be linked to " + myProjectFile + " first");
      }
    }
    else {
      parentRef = myProjectFile.getProjectObject();
    }

    proxy.setAttribute("containerPortal", parentRef.createReference());
    proxy.setAttribute("proxyType", "1");
    proxy.setAttribute("remoteGlobalIDString", dependency.getId().asString());
    proxy.setAttribute("remoteInfo", dependency.getName());

    addObjectNotifying(proxy, notifications);

    PBXTargetDependency reference = new PBXTargetDependency(myProjectFile);
    reference.setAttribute("target", dependency.createReference());
    reference.setAttribute("targetProxy", proxy.createReference());

    addObjectNotifying(reference, notifications);
    addTo.addToAttributeList("dependencies", reference.createReference());

    notifications.referencesChanged();
    firePendingIfAuto();
    return reference;
  }

  /**
   * Removes the dependency object and its proxy, then fires if auto-firing.
   */
  public void removeTargetDependency(@NotNull PBXTargetDependency dependency) {
    doRemoveTargetDependency(dependency, getPendingNotifications());
    firePendingIfAuto();
  }

  private void doRemoveTargetDependency(@NotNull PBXTargetDependency dependency,
                                        @NotNull Notifications notifications) {
    List<PBXObject> objects = new ArrayList<>();
    addDependencyObjects(dependency, objects);

    doRemoveObjects(objects, notifications);
  }

  /**
   * Adds the dependency and, if present, its target proxy to the list in that order.
   */
  private static void addDependencyObjects(PBXTargetDependency dependency, List<PBXObject> objects) {
    objects.add(dependency);
    ContainerUtil.addIfNotNull(objects, dependency.getTargetProxy());
  }

  /**
   * Adds the dependency target's product file to addTo, with the phase chosen from the product's
   * file name, so a framework or library product lands in the frameworks phase. A dependency
   * target without a productReference fails the assertion.
   */
  public void addProductDependency(@NotNull PBXTarget addTo, @NotNull PBXTarget dependency) {
    PBXFileReference reference = dependency.resolveAttribute("productReference", PBXFileReference.class);
    LOG.assertTrue(reference != null, "Unable to find reference in target: " + dependency);

    addToTargets(getPendingNotifications(), Collections.singleton(addTo), reference, null, null);
    firePendingIfAuto();
  }

  /**
   * Creates a build configuration whose buildSettings object is filled from dynamicSettings. It is
   * appended to the target's configuration list, or to the project's list when target is null.
   * References and targets change events are recorded, then the batch fires if auto-firing.
   */
  public @NotNull XCBuildConfiguration addConfiguration(@NotNull String name, @NotNull Map<String, Object> dynamicSettings, @Nullable PBXTarget target) {
    Notifications notifications = getPendingNotifications();
    XCBuildConfiguration config = new XCBuildConfiguration(myProjectFile);

    PBXObject settings = new PBXObject(myProjectFile);
    settings.putAll(dynamicSettings);

    config.setAttribute("buildSettings", settings);
    config.setAttribute("name", name);
    addObjectNotifying(config, notifications);
    (target == null ? myProjectFile.getProjectObject().getBuildConfigurationList()
                    : target.getBuildConfigurationList()).addToAttributeList("buildConfigurations", config.createReference());

    notifications.referencesChanged();
    notifications.targetsChanged();
    firePendingIfAuto();
    return config;
  }

  /**
   * Looks a target up by name in this project file, passing null as the second argument.
   */
  private @Nullable PBXTarget findTargetByName(@Nullable String name) {
    return myProjectFile.findTarget(name, null);
  }

  /**
   * Returns this project's targets as a new array.
   */
  public @NotNull PBXTarget @NotNull [] getAllTargets() {
    return myProjectFile.getTargets(null).toArray(PBXTarget.EMPTY_ARRAY);
  }

  /**
   * Expresses src relative to dst and tags it with the given source tree. A src that is not
   * strictly inside dst and already starts with .. is kept verbatim. Otherwise the relative path
   * is computed between the absolute forms, and failure to find one is asserted. Example: src
   * /proj/lib/x.m, dst /proj gives lib/x.m; src ../x.m is returned as ../x.m.
   */
  @NotNull
  private static PathInfo buildRelativePath(@NotNull File src, @NotNull File dst, @NotNull String type) {
    if (!VfsUtilCore.isAncestor(dst, src, true) && src.getPath().startsWith("..")) {
      return new PathInfo(type, src.getPath());
    }

    String relativePath = FileUtil.getRelativePath(dst.getAbsolutePath(), src.getAbsolutePath(), File.separatorChar);
    LOG.assertTrue(relativePath != null, String.format("Unable to find relative path (base='%s', file='%s')", dst.getPath(), src.getPath()));
    return new PathInfo(type, relativePath);
  }

  /**
   * Updates the encoding of references registered exactly at each path, without descending into
   * sub-paths; the processor's return value is not used.
   */
  public void updateEncodings(@NotNull Collection<String> paths) {
    forEachReferenceForPaths(paths, (r, p) -> {
      updateEncoding(r, p);
      return false;
    }, false);
  }

  /**
   * Reads the file's charset through the local file system and stores the matching encoding code.
   * A code of -1 removes fileEncoding, a file that is not found leaves the reference unchanged,
   * and no event is recorded.
   */
  private static void updateEncoding(@NotNull PBXReference ref, @NotNull String path) {
    VirtualFile file = StandardFileSystems.local().findFileByPath(path);
    if (file == null) return;
    long encoding = Foundation.getEncodingCode(file.getCharset().name());
    ref.setAttribute("fileEncoding", encoding == -1 ? null : String.valueOf(encoding));
  }

  /**
   * Renames references at path given the new path and name, assuming that reference file at newPath has already been renamed, or will be later.
   * 
   * @param ref reference to rename.
   * @param oldPath old path.
   * @param newPath new path.
   * @param newName new name.
   */
  public void rename(@NotNull PBXReference ref,
                     @NotNull String oldPath,
                     @NotNull String newPath,
                     @NotNull String newName) {
    // The given reference is forced to newPath and newName even if the tree walk would not pick
    // it. All other references under oldPath are moved along with it in the same batch.
    Notifications notifications = getPendingNotifications();
    Map<PBXReference, FSMoveInfo> mandatoryUpdates = new HashMap<>();
    mandatoryUpdates.put(ref, new FSMoveInfo(newPath, newName));
    renameInternal(notifications, oldPath, newPath, mandatoryUpdates);
    firePendingIfAuto();
  }

  /**
   * Applies each old-to-new pair in order with no forced updates, sharing one batch, then fires
   * once if auto-firing.
   */
  public void rename(@NotNull Collection<Couple<String>> oldAndNewPaths) {
    Notifications notifications = getPendingNotifications();
    for (Couple<String> couple : oldAndNewPaths) {
      renameInternal(notifications, couple.first, couple.second, Collections.emptyMap());
    }
    firePendingIfAuto();
  }

  /**
   * Sets a build setting in the given configuration and records a build settings change if the configuration was modified.
   * 
   * @param buildConfiguration Build configuration.
   * @param setting            Build setting.
   */
  public void setBuildSetting(
    @NotNull XCBuildConfiguration buildConfiguration,
    @Nullable BuildSetting setting
  ) {
    // The configuration reports whether it was actually modified; only then is a build settings
    // change recorded, and the batch is left pending here.
    if (buildConfiguration.setBuildSetting(setting, false)) {
      getPendingNotifications().buildSettingsChanged();
    }
  }

  /**
   * Moves every reference whose resolved path lies at or under oldPath in the file-reference tree
   * to the corresponding place under newPath. Forced entries in mandatoryUpdates come first and
   * are never recomputed. Child references with group source trees that point outside a moved
   * group are pinned to their current location. All updates are then applied parent before child,
   * so each child is made relative to its parent's new path.
   */
  private void renameInternal(@NotNull Notifications notifications,
                              @NotNull String oldPath,
                              @NotNull String newPath,
                              @NotNull Map<PBXReference, FSMoveInfo> mandatoryUpdates) {
    FileRefTree utils = myProjectFile.getFileRefTree();
    FileRefTree subTree = utils.getSubTree(oldPath, false);
    // When oldPath is not in the tree, nothing changes at all, including the forced updates.
    if (subTree == null) return;

    HashMap<PBXReference, FSMoveInfo> references = new HashMap<>(mandatoryUpdates);
    FileRefTree.Processor collector = tree -> {
      for (PBXReference ref : tree.getReferences()) {
        if (references.containsKey(ref)) {
          continue;
        }

        String path = ref.resolvePath();
        if (path != null) {
          // Not strict: a reference at exactly oldPath is moved too. Example: oldPath /p/old,
          // newPath /p/new, reference /p/old/a.m gives /p/new/a.m.
          if (FileUtil.isAncestor(oldPath, path, false)) {
            // Replaces every occurrence of oldPath in the path, ignoring case.
            String targetPath = StringUtil.replace(path, oldPath, newPath, true);
            if (path.equals(targetPath)) {
              continue;
            }
            String name = ref.getName();
            // clear name
            if (isNameDerivedFromPath(ref, name)) {
              name = null;
            }
            references.put(ref, new FSMoveInfo(targetPath, name));
          }
        }
      }

      return true;
    };

    // With equal paths, only the forced updates are applied.
    if (!oldPath.equals(newPath)) {
      subTree.processRecursively(collector);
    }

    if (references.isEmpty()) {
      return; // nothing to update
    }

    List<PBXReference> kvRefs = new ArrayList<>(references.keySet());
    for (PBXReference ref : kvRefs) {
      if (!(ref instanceof PBXGroup group)) {
        continue;
      }

      // A child whose canonical raw path starts with .. lives outside its group's folder. Moving
      // the group would change where that path points, so the child is pinned to its current
      // absolute location and keeps its name.
      for (PBXReference child : group.getChildren()) {
        if (!"<group>".equals(child.getSourceTree())) {
          continue;
        }

        if (references.containsKey(child)) {
          continue;
        }

        String rawCanonical = FileUtil.toCanonicalPath(child.getPath());
        //Out-of-tree group
        if (rawCanonical != null && rawCanonical.startsWith("..")) {
          String context = child.resolvePath();
          LOG.assertTrue(context != null);
          references.put(child, new FSMoveInfo(context, null));
        }
      }
    }

    for (PBXReference ref : sortInParentChildOrder(references.keySet())) {
      FSMoveInfo newValue = references.get(ref);
      // The existing source tree is kept; only name and path are recomputed relative to the
      // parent's already-updated location.
      updateNamePathSourceTree(ref, ref.getParent(), newValue.newName, newValue.newPath, ref.getSourceTree());
    }

    notifications.referencesChanged();
  }

  /**
   * True when the reference's own raw path ends with the name as whole path elements: path src/a.m
   * with name a.m is true, while path src/ba.m with name a.m is false.
   */
  private static boolean isNameDerivedFromPath(@NotNull PBXReference parentRef, @Nullable String name) {
    return name != null && parentRef.getPath() != null && Path.of(parentRef.getPath()).endsWith(name);
  }

  /**
   * Orders references so that each comes after any of its ancestors that are also in the
   * collection. Example: a child C of group G given as [C, G] comes out as [G, C]. Ancestors not
   * in the collection are walked but not emitted.
   */
  private static List<PBXReference> sortInParentChildOrder(@NotNull Collection<PBXReference> refs) {
    List<PBXReference> result = new ArrayList<>();
    Set<PBXReference> all = new HashSet<>(refs);
    Set<PBXReference> visited = new HashSet<>();

    for (PBXReference ref : refs) {
      traverseToParent(ref, all, visited, result);
    }
    return result;
  }

  /**
   * Recurses up to the root first and appends on the way back down, so ancestors are emitted
   * before descendants. The visited set stops repeated climbs and keeps each reference at most
   * once.
   */
  private static void traverseToParent(@Nullable PBXReference ref,
                                       @NotNull Set<PBXReference> all,
                                       @NotNull Set<PBXReference> visited,
                                       @NotNull List<PBXReference> sorted) {
    if (ref == null) {
      return;
    }

    if (visited.contains(ref)) {
      // we might go up to redundant parts of the tree, next reference will lead us on the right track
      return;
    }

    traverseToParent(ref.getParent(), all, visited, sorted); // go up
    if (all.contains(ref)) {
      sorted.add(ref);
    }

    visited.add(ref);
  }

  /**
   * Removes references registered exactly at the given paths, without descending into sub-paths.
   */
  public void remove(@NotNull String... paths) {
    remove(Arrays.asList(paths));
  }

  public void remove(@NotNull Collection<String> paths) {
    remove(paths, false);
  }

  /**
   * Removes references by path
   *
   * @param paths to remove.
   * @param deep removes also every reference with file system location contained in paths if true
   */
  public void remove(@NotNull Collection<String> paths, boolean deep) {
    // Collects first, then removes all in one removeReferences call, which fires if auto-firing.
    List<PBXReference> refs = new ArrayList<>();
    gatherReferencesForPaths(paths, refs, deep);
    removeReferences(refs);
  }

  /**
   * Appends every reference found for the paths to out; a reference can be appended more than
   * once, and doRemoveReferences drops such repeats.
   */
  public void gatherReferencesForPaths(@NotNull Collection<String> paths, @NotNull Collection<PBXReference> out, boolean deep) {
    forEachReferenceForPaths(paths, (r, p) -> {
      out.add(r);
      return true;
    }, deep);
  }

  /**
   * Executes body/processor for each reference given the containing path contained in paths.
   *
   * @param paths     paths of the references.
   * @param processor body to execute.
   * @param deep      processes also every reference with file system location contained in paths if true
   */
  private void forEachReferenceForPaths(Collection<String> paths, PairProcessor<PBXReference, String> processor, boolean deep) {
    // Visits the file-reference subtree of each distinct path; repeated paths and paths without a
    // subtree are skipped. The callback returns deep, so the walk goes below the path's own node
    // only in deep mode. The processor receives the requested path, not the reference's own path,
    // and its return value is not used.
    if (paths.isEmpty()) {
      return;
    }
    FileRefTree utils = myProjectFile.getFileRefTree();
    Set<String> processed = new HashSet<>(paths.size());
    for (String p : paths) {
      if (processed.contains(p)) {
        continue;
      }
      processed.add(p);
      FileRefTree subTree = utils.getSubTree(p, false);
      if (subTree == null) {
        continue;
      }

      PairProcessor<PBXReference, String> finalProcessor = processor;
      String finalP = p;

      subTree.processRecursively(tree -> {
        for (PBXReference ref : tree.getReferences()) {
          finalProcessor.process(ref, finalP);
        }
        return deep;
      });
    }
  }

  /**
   * Removes one reference, expanding groups into their contents, and fires if auto-firing.
   */
  public void removeReference(@NotNull PBXReference ref) {
    removeReferences(Collections.singletonList(ref));
  }

  public void removeReferences(@NotNull List<PBXReference> refs) {
    doRemoveReferences(refs, getPendingNotifications());
    firePendingIfAuto();
  }

  /**
   * Expands the given references into the full removal set: groups contribute all descendants, and
   * linked projects are removed at once through their own routine. The LinkedHashSet keeps
   * first-seen order and drops repeats. The set is then removed as ordinary references.
   */
  private void doRemoveReferences(@NotNull List<PBXReference> refs, @NotNull Notifications notifications) {
    Set<PBXReference> filteredRefs = new LinkedHashSet<>();

    for (PBXReference ref : refs) {
      gatherReferencesToRemove(ref, filteredRefs, notifications);
    }

    doRemoveGenericReferences(filteredRefs, notifications);
  }

  /**
   * Descendants are added before their group, so children precede parents in the removal set. A
   * linked-project reference is not collected here, because doRemoveLinkedProject removes it
   * directly.
   */
  private void gatherReferencesToRemove(@NotNull PBXReference ref, @NotNull Set<? super PBXReference> refsToRemove, @NotNull Notifications notifications) {
    LOG.assertTrue(ref.getFile() == myProjectFile);

    if (refsToRemove.contains(ref)) {
      return;
    }

    if (ref.isLinkedProject()) {
      doRemoveLinkedProject(ref, notifications);
    }
    else if (ref instanceof PBXGroup) {
      for (PBXReference child : ((PBXGroup)ref).getChildren()) {
        gatherReferencesToRemove(child, refsToRemove, notifications);
      }
      refsToRemove.add(ref);
    }
    else {
      refsToRemove.add(ref);
    }
  }

  /**
   * Removes references as plain objects. A build files change is recorded if any of them had build
   * files, and a references change is always recorded. Variant groups that lost a child are then
   * rechecked, and those left with no children are removed by a recursive call. Example: removing
   * the only localization of Main.strings also removes its now-empty variant group.
   */
  private void doRemoveGenericReferences(@NotNull Collection<? extends PBXReference> refs, @NotNull Notifications notifications) {
    if (refs.isEmpty()) {
      return;
    }

    boolean filesChanged = false;
    List<PBXVariantGroup> affectedGroups = null;
    for (PBXReference ref : refs) {
      LOG.assertTrue(ref.getFile() == myProjectFile);
      // Build files are looked up before doRemoveObjects runs; only the first hit matters.
      if (!filesChanged && !ref.findBuildFiles().isEmpty()) {
        filesChanged = true;
      }

      PBXGroup parent = ref.getParent();
      if (parent instanceof PBXVariantGroup) {
        if (affectedGroups == null) {
          affectedGroups = new LinkedList<>();
        }
        affectedGroups.add((PBXVariantGroup)parent);
      }
    }

    doRemoveObjects(refs, notifications);

    if (filesChanged) {
      notifications.buildFilesChanged();
    }

    notifications.referencesChanged();

    if (affectedGroups == null) {
      return;
    }

    Iterator<PBXVariantGroup> i = affectedGroups.iterator();
    while (i.hasNext()) {
      if (!i.next().getChildren().isEmpty()) {
        i.remove();
      }
    }

    doRemoveGenericReferences(affectedGroups, notifications);
  }

  /**
   * Asserts that the reference is a linked project, then uses the generic removal path, which
   * sends it to doRemoveLinkedProject.
   */
  public void removeLinkedProject(@NotNull PBXReference ref) {
    LOG.assertTrue(ref.isLinkedProject());

    removeReference(ref);
  }

  /**
   * Unlinks a project. Each container proxy referring to the linked-project reference is removed,
   * together with every object that refers to that proxy. The first projectReferences entry whose
   * ProjectRef has this id is dropped, and its ProductGroup is removed with its children. The
   * reference itself goes through doRemoveGenericReferences rather than doRemoveReferences, which
   * would call this method again for it. Events are recorded only when a proxy or entry was found.
   */
  private void doRemoveLinkedProject(@NotNull PBXReference ref,
                                     @NotNull Notifications notifications) {
    LOG.assertTrue(ref.isLinkedProject());

    boolean changed = false;
    Collection<PBXContainerItemProxy> proxies = myProjectFile.getObjectsReferencing(ref.getId(), PBXContainerItemProxy.class);
    for (PBXContainerItemProxy proxy : proxies) {
      Collection<PBXObject> referencing = myProjectFile.getObjectsReferencing(proxy.getId(), PBXObject.class);
      List<PBXObject> toRemove = new ArrayList<>(referencing);
      toRemove.add(proxy);
      doRemoveObjects(toRemove, notifications);
      changed = true;
    }

    PBXProject project = myProjectFile.getProjectObject();
    List<Map> refs = project.getAttributeListForModification("projectReferences", Map.class);
    List<PBXReference> groupsToRemove = new ArrayList<>();
    for (Object o : refs) {
      Map<?, ?> map = (Map<?, ?>)o;
      Object s = map.get("ProjectRef");

      if (!(s instanceof ObjectReference) ||
          !ref.getId().equals(((ObjectReference)s).getId())) {
        continue;
      }

      Object groupRefValue = map.get("ProductGroup");
      if (groupRefValue instanceof ObjectReference) {
        PBXObject group = ((ObjectReference)groupRefValue).resolveObject();
        if (group instanceof PBXGroup) {
          groupsToRemove.add((PBXGroup)group);
        }
      }
      // Removing during the for-each is followed immediately by break, so the iteration never
      // continues over the modified list.
      refs.remove(map);
      changed = true;
      break;
    }
    // An empty list deletes the attribute entirely, even when no entry matched.
    if (refs.isEmpty()) {
      project.remove("projectReferences");
    }
    else {
      project.setAttribute("projectReferences", refs);
    }

    doRemoveReferences(groupsToRemove, notifications);
    doRemoveGenericReferences(Collections.singletonList(ref), notifications);

    if (changed) {
      appendLinkedProjectEvents(notifications);
    }
  }

  /**
   * Records project, target, reference and build file changes together.
   */
  private static void appendLinkedProjectEvents(@NotNull Notifications notifications) {
    notifications.projectsChanged();
    notifications.targetsChanged();
    notifications.referencesChanged();
    notifications.buildFilesChanged();
  }

  /**
   * Target location of a moved reference: the new absolute path, and a name or null when the name
   * should be derived from the path.
   */
  private static final class FSMoveInfo {
    @NotNull
    final String newPath;
    @Nullable
    final String newName;

    private FSMoveInfo(@NotNull String newPath, @Nullable String newName) {
      this.newPath = newPath;
      this.newName = newName;
    }
  }

  /**
   * A source tree name paired with the path stored relative to it.
   */
  private static class PathInfo {
    private final String mySourceTree;
    private final String myPath;

    PathInfo(@NotNull @NonNls String iSourceTree, @NotNull @NonNls String iPath) {
      mySourceTree = iSourceTree;
      myPath = iPath;
    }

    @NotNull
    @NonNls
    public String getSourceTree() {
      return mySourceTree;
    }

    @NotNull
    @NonNls
    public String getPath() {
      return myPath;
    }
  }

  /**
   * Creates the batch on first use so that all helpers in one operation share it.
   */
  private @NotNull Notifications getPendingNotifications() {
    if (myNotifications == null) {
      myNotifications = new Notifications();
    }
    return myNotifications;
  }

  /**
   * Called at the end of public mutators; without auto-firing, the batch stays pending.
   */
  private void firePendingIfAuto() {
    if (autoFireNotifications) {
      firePendingNotifications();
    }
  }

  /**
   * Must run on the event dispatch thread. The pending batch is passed to the workspace if there
   * is one and dropped in any case, and the target cache is re-enabled even when nothing was
   * pending.
   */
  public void firePendingNotifications() {
    ThreadingAssertions.assertEventDispatchThread();
    if (myNotifications != null) {
      CoreXcodeWorkspace workspace = CoreXcodeWorkspace.getInstance(myProjectFile.getProject());
      if (workspace != null) {
        workspace.fireProjectChangedNotifications(myNotifications);
      }

      myNotifications = null;
    }
    myProjectFile.setTargetCacheDisabled(false);
  }

  /**
   * Outcome of copying one reference: doDeepCopyReference sets exactly one of the reference and
   * the error message.
   */
  public static class CopyResult {
    @Nullable
    PBXReference myReference;
    @Nullable
    @NonNls
    String myErrorMessage;

    public CopyResult(@Nullable PBXReference reference, @Nullable @NonNls String errorMessage) {
      myReference = reference;
      myErrorMessage = errorMessage;
    }

    public @Nullable PBXReference getReference() {
      return myReference;
    }

    public @Nullable @NonNls String getErrorMessage() {
      return myErrorMessage;
    }
  }

  /**
   * One source reference to copy, with the rules for its new path and new targets.
   */
  public static class CopyInfo {
    private final @NotNull PBXReference myReference;
    private final @NotNull ReferencePathProvider pathProvider;
    private final @NotNull ReferenceTargetProvider targetProvider;

    public CopyInfo(@NotNull PBXReference reference,
                    @NotNull ReferencePathProvider pathProvider,
                    @NotNull ReferenceTargetProvider targetProvider) {
      myReference = reference;
      this.pathProvider = pathProvider;
      this.targetProvider = targetProvider;
    }

    public @NotNull PBXReference getReference() {
      return myReference;
    }

    public @NotNull ReferencePathProvider getPathProvider() {
      return pathProvider;
    }

    public @NotNull ReferenceTargetProvider getTargetProvider() {
      return targetProvider;
    }
  }

  /**
   * Computes where a copied reference should point; a null result makes the copy fail for that
   * reference.
   */
  public abstract static class ReferencePathProvider {
    /**
     * Keeps the reference's current resolved path, so the copy points at the same file.
     */
    private static final ReferencePathProvider ID = new ReferencePathProvider() {
      @Override
      public @Nullable String getNewPath(@NotNull PBXReference reference) {
        return reference.resolvePath();
      }
    };

    public static ReferencePathProvider id() {
      return ID;
    }

    /**
     * Maps paths inside srcPath to the same relative place in dstPath and leaves all others
     * unchanged. Example: srcPath /a, dstPath /b, reference /a/x/y.m gives /b/x/y.m.
     */
    public static @NotNull ReferencePathProvider forCopying(@NotNull String srcPath, @NotNull String dstPath) {
      return new ReferencePathProvider() {
        @Override
        public @Nullable String getNewPath(@NotNull PBXReference reference) {
          String path = reference.resolvePath();
          if (path != null && FileUtil.isAncestor(srcPath, path, false)) {
            char separatorChar = File.separatorChar;
            String relativePath = FileUtil.getRelativePath(srcPath, path, separatorChar);
            LOG.assertTrue(relativePath != null);
            path = FileUtil.toCanonicalPath(new File(dstPath, relativePath).getPath(), separatorChar);
          }
          return path;
        }
      };
    }

    public abstract @Nullable String getNewPath(@NotNull PBXReference reference);
  }

  /**
   * Chooses the targets a copied reference is added to.
   */
  public abstract static class ReferenceTargetProvider {
    /**
     * Copies keep the targets the source reference currently belongs to.
     */
    private static final ReferenceTargetProvider ID = new ReferenceTargetProvider() {
      @Override
      public @NotNull PBXTarget @NotNull [] getNewTargets(@NotNull PBXReference reference) {
        return reference.findTargets(null).toArray(PBXTarget.EMPTY_ARRAY);
      }
    };

    public static ReferenceTargetProvider id() {
      return ID;
    }

    /**
     * Returns the same given array for every reference.
     */
    public static @NotNull ReferenceTargetProvider forTargets(final @NotNull PBXTarget @NotNull [] targets) {
      return new ReferenceTargetProvider() {
        @Override
        public @NotNull PBXTarget @NotNull [] getNewTargets(@NotNull PBXReference reference) {
          return targets;
        }
      };
    }

    public abstract @NotNull PBXTarget @NotNull [] getNewTargets(@NotNull PBXReference reference);
  }

  /**
   * Visitor that rebuilds a reference subtree under myCurrentGroup. The first created object
   * becomes the result, and the first failure stops the walk with an error message. Files and
   * version groups are re-added from their new paths through addFileResult, with the source's
   * build files as prototypes. Plain groups are recreated with forceAdd. Variant groups are not
   * copied themselves: their children are re-added, and applyFileReference rebuilds a variant
   * group from the .lproj folder. Reference proxies, composite and synchronized root groups and
   * any other objects are rejected.
   */
  private class ReferenceCopier extends PbxObjectVisitor {
    private @Nullable @NonNls String myErrorMessage;
    private @NotNull PBXGroup myCurrentGroup;
    private @NotNull ReferenceTargetProvider myTargetProvider;
    private @NotNull ReferencePathProvider myPathProvider;
    private @Nullable PBXReference myResult;
    private @NotNull Notifications myNotifications;

    ReferenceCopier(@NotNull PBXGroup dstGroup,
                    @NotNull ReferencePathProvider pathProvider,
                    @NotNull ReferenceTargetProvider targetProvider,
                    @NotNull Notifications notifications) {
      myCurrentGroup = dstGroup;

      myTargetProvider = targetProvider;
      myPathProvider = pathProvider;
      myNotifications = notifications;
    }

    @Nullable
    public PBXReference getResult() {
      return myResult;
    }

    public @Nullable @NonNls String getErrorMessage() {
      return myErrorMessage;
    }

    private @Nullable String resolveNewPath(@NotNull PBXReference reference) {
      return myPathProvider.getNewPath(reference);
    }

    /**
     * Only the first created object is kept, which is the top-level copy, since the visitor starts
     * at the reference being copied.
     */
    private void updateResultIfRequired(@NotNull PBXReference result) {
      if (myResult == null) {
        myResult = result;
      }
    }

    @Override
    public boolean visitObject(@NotNull PBXObject object) {
      return rejectObject(object);
    }

    private boolean rejectObject(@NotNull PBXObject object) {
      return fail("unexpected object to copy: " + object);
    }

    /**
     * Logs the error, drops any partial result and stores a message for CopyResult; returning
     * false ends the traversal.
     */
    private boolean fail(@NotNull @NonNls String errorMessage) {
      LOG.error(errorMessage);
      myResult = null;
      myErrorMessage = "Error occurred while preparing to copy objects: " + errorMessage;
      return false;
    }

    @Override
    public boolean visitFile(@NotNull PBXFileReference ref) {
      return addAsFile(ref);
    }

    @Override
    public boolean visitReferenceProxy(@NotNull PBXReferenceProxy ref) {
      return rejectObject(ref);
    }

    @Override
    public boolean visitGroup(@NotNull PBXGroup group) {
      // The main group stands for the whole project and cannot be copied.
      if (group.isMainGroup()) {
        return fail("copying of projects is not supported");
      }

      String name = group.getName();
      String path = group.resolvePath();
      LOG.assertTrue(path != null);

      String newPath = resolveNewPath(group);
      if (newPath == null) {
        return fail("can't find new path for " + group);
      }

      // forceAdd ensures a copy never merges into an existing group of the same name. A null
      // source tree lets resolvePathAgainstSourceTree choose a group-relative or SOURCE_ROOT path.
      PBXGroup dstGroup = addGroupInternal(myNotifications, null, name, newPath, myCurrentGroup, true, true);
      updateResultIfRequired(dstGroup);

      List<PBXReference> children = group.getChildren();
      for (PBXReference child : children) {
        // Reset before every child because visiting a nested group leaves myCurrentGroup pointing
        // at that deeper copy.
        myCurrentGroup = dstGroup;
        if (!child.accept(this)) {
          return false;
        }
      }
      return true;
    }

    @Override
    public boolean visitCompositeGroup(@NotNull PBXCompositeGroup group) {
      return rejectObject(group);
    }

    @Override
    public boolean visitSynchronizedRootGroup(@NotNull PBXFileSystemSynchronizedRootGroup group) {
      return rejectObject(group);
    }

    @Override
    public boolean visitVariantGroup(@NotNull PBXVariantGroup group) {
      List<PBXReference> children = group.getChildren();
      for (PBXReference child : children) {
        if (!child.accept(this)) {
          return false;
        }
      }
      return true;
    }

    @Override
    public boolean visitVersionGroup(@NotNull XCVersionGroup versionGroup) {
      return addAsFile(versionGroup);
    }

    /**
     * Re-adds a file or version group from its new path under the current group. A child of a
     * variant group takes its targets and build files from the variant group, which holds the
     * build files for localized content. allowRecursion is false, so a directory path becomes a
     * single reference or a version group.
     */
    private boolean addAsFile(@NotNull PBXReference ref) {
      PBXTarget[] newTargets;
      String newPath = resolveNewPath(ref);
      if (newPath == null) {
        return fail("can't find new path for " + ref);
      }

      List<PBXBuildFile> buildFiles;
      PBXGroup group = ref.getParent();
      if (group instanceof PBXVariantGroup) {
        newTargets = myTargetProvider.getNewTargets(group);
        buildFiles = group.findBuildFiles();
      }
      else {
        newTargets = myTargetProvider.getNewTargets(ref);
        buildFiles = ref.findBuildFiles();
      }

      // Source build files act as prototypes, so each new build file copies the attributes of the
      // source's build file in the same phase type.
      AddResult addResult = addFileResult(myNotifications, newPath, newTargets, myCurrentGroup, false, null, null, true, buildFiles);
      updateResultIfRequired(addResult.getReference());
      return true;
    }
  }

  /**
   * Collects references to remove, grouped by project file in insertion order, and removes them
   * later through each file's own manipulator.
   */
  public static class ReferenceRemover {
    private final @NotNull HashMap<PBXProjectFile, List<PBXReference>> myMap = new LinkedHashMap<>();

    /**
     * Adds references registered exactly at the given paths of that project, without sub-paths.
     */
    public void addReferencesForPaths(PBXProjectFile projectFile, Collection<String> scope) {
      List<PBXReference> refs = getReferencesFor(projectFile);
      projectFile.getManipulator().gatherReferencesForPaths(scope, refs, false);
    }

    private @NotNull List<PBXReference> getReferencesFor(@NotNull PBXProjectFile projectFile) {
      return myMap.computeIfAbsent(projectFile, (__) -> new ArrayList<>());
    }

    public void addReference(@NotNull PBXReference ref) {
      getReferencesFor(ref.getFile()).add(ref);
    }

    /**
     * Each project file's list is removed through its manipulator, which fires according to that
     * manipulator's auto-firing setting.
     */
    public void removeAllReferences() {
      for (PBXProjectFile file : myMap.keySet()) {
        file.getManipulator().removeReferences(getReferencesFor(file));
      }
    }

    /**
     * Copies every collected reference, across all project files, into the given collection
     * without removing anything.
     */
    public void gatherAllReferences(@NotNull Collection<PBXReference> remove) {
      for (PBXProjectFile projectFile : myMap.keySet()) {
        remove.addAll(getReferencesFor(projectFile));
      }
    }
  }
}
