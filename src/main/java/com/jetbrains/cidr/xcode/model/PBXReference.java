/*
 * Models one Xcode project reference (a file, folder or group entry) and turns its stored
 * attributes ("name", "path", "sourceTree", file types, "fileEncoding") into an absolute path and
 * a local VirtualFile. resolvePath joins a cached real path onto a base directory picked by the
 * source tree; for "<group>" it recurses up through the parent groups. resolveFile keeps the
 * VirtualFile it found, keyed by the PSI modification count and the build settings provider, and
 * on each fresh lookup copies the model's encoding onto the file. A static read-write lock and a
 * user-data marker on the VirtualFile coordinate those charset writes across projects, and
 * clearUpdatingEncodingFromModel counts the marker back down.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.StandardFileSystems;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiAwareObject;
import com.intellij.ui.mac.foundation.Foundation;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.XcodeCoreBundle;
import com.jetbrains.cidr.xcode.frameworks.AppleFileType;
import com.jetbrains.cidr.xcode.frameworks.AppleFileTypeManager;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsProvider;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.text.Normalizer;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

public class PBXReference extends PBXContainerItem implements PsiAwareObject {
  /**
   * Marker put on a VirtualFile when its charset is changed from the model; the state records the
   * owning project and how many changes are still pending.
   */
  private static final Key<UpdatingEncodingState> UPDATING_ENCODING_FROM_MODEL = Key.create(PBXReference.class.getSimpleName() + ".UPDATING_ENCODING_FROM_MODEL");

  /**
   * One lock for all references: the read phase of updateEncoding checks the marker and computes
   * the charset, and the write lock serializes setting the charset and the marker.
   */
  private static final ReadWriteLock ourReadWriteLock = new ReentrantReadWriteLock();

  public static final long DEFAULT_ENCODING = 4;

  /**
   * Source tree values that resolveSourceTree handles by name; any other value is looked up as a
   * build setting.
   */
  @SuppressWarnings("SpellCheckingInspection") @NonNls
  public static final String SOURCE_TREE_ABSOLUTE = "<absolute>";
  @NonNls public static final String SOURCE_TREE_GROUP = "<group>";
  @NonNls public static final String SOURCE_TREE_SOURCE_ROOT = "SOURCE_ROOT";
  @NonNls public static final String SOURCE_TREE_SDKROOT = "SDKROOT";
  @NonNls public static final String SOURCE_TREE_DEVELOPER_DIR = "DEVELOPER_DIR";
  @NonNls public static final String SOURCE_TREE_BUILT_PRODUCTS_DIR = "BUILT_PRODUCTS_DIR";

  /**
   * Last resolveFile result together with the stamp and provider it was computed for;
   * currentModificationCount sets it to null once it is stale.
   */
  private CachedResolve myCachedResolve;
  /**
   * Holds the result of computeRealPath until one of the trackers registered in the constructor
   * changes.
   */
  private final CachedValue<String> myCachedRealPath;

  /**
   * Shared by all references and keyed by the numeric encoding; when the mapping function returns
   * null nothing is stored, so an unknown encoding is looked up again on the next call.
   */
  private static final ConcurrentMap<Long, Charset> ourCachedCharsets = new ConcurrentHashMap<>();

  public PBXReference(PBXProjectFile file) {
    super(file);

    XcodeProjectTrackers trackers = XcodeProjectTrackers.getInstance(file.getProject());

    myCachedRealPath = CachedValuesManager.getManager(file.getProject()).createCachedValue(
      () -> {
        String result = computeRealPath();

        // The path depends on the project's reference and build-settings trackers, this
        // reference's own attribute tracker, and any trackers the build-setting provider reports
        // for the project.
        return CachedValueProvider.Result.create(result, ContainerUtil.concat(
          List.of(trackers.getReferencesTracker(), trackers.getBuildSettingsTracker(), myAttributesModificationTracker),
          PBXReferenceBuildSettingProvider.Companion.getModificationTrackers(file.getProject()))
        );
      });
  }

  @Override
  @NotNull
  protected SimpleModificationTracker createAttributesModificationTracker() {
    return new SimpleModificationTracker();
  }

  @Override
  public String getComment() {
    String name = getName();
    if (name != null) {
      return name;
    }

    String path = getPath();
    if (path != null) {
      return path;
    }

    return null;
  }

  @Override
  @Nls
  @NotNull
  public String getDisplayName() {
    String name = getName();
    if (name != null) return name;

    String path = getPath();
    // Unlike getComment this never returns null, falling back to a localized placeholder.
    return path != null ? path : XcodeCoreBundle.message("xcode.model.unnamed");
  }

  @Override
  public String toString() {
    return getDisplayName();
  }

  @Nullable
  @NlsSafe
  public String getName() {
    return getString("name");
  }

  /**
   * Please don't use directly. Use {@link #resolvePath()} instead.
   */
  @Deprecated
  @Nullable
  @NlsSafe
  public String getPath() {
    return getString("path");
  }

  @SuppressWarnings("SpellCheckingInspection")
  @Nullable
  @VisibleForTesting
  public String computeRealPath() {
    String path = null;
    PBXNativeTarget nativeTarget = findOwnerTarget();

    if (nativeTarget != null) {
      BuildSettingsProvider settings = PBXReferenceBuildSettingProvider.Companion.getBuildSettings(this, nativeTarget);
      // Without settings for the owning target, the raw path is used.
      if (settings == null) return getPath();
      path = settings.getBuildSetting("FULL_PRODUCT_NAME").getString();
    }

    // A null FULL_PRODUCT_NAME also falls back to the raw path.
    return path != null ? path : getPath();
  }

  @Nullable
  public String getFileName() {
    String path = getPath();
    return path == null ? getName() : new File(path).getName();
  }

  @Override
  public boolean accept(@NotNull PbxObjectVisitor visitor) {
    return visitor.visitReference(this);
  }

  @Nullable
  public String getSourceTree() {
    return getString("sourceTree");
  }

  @SuppressWarnings("SpellCheckingInspection")
  @Nullable
  public String getFileTypeId() {
    String explicitType = getExplicitFileType();
    // An explicit file type overrides the last known one.
    return explicitType != null ? explicitType : getString("lastKnownFileType");
  }

  @Nullable
  private String getExplicitFileType() {
    return getString("explicitFileType");
  }

  @Nullable
  public AppleFileType getFileType() {
    return AppleFileTypeManager.getInstance().findFileTypeById(getFileTypeId());
  }

  public boolean isFramework() {
    AppleFileType fileType = getFileType();
    return fileType != null && fileType.isFrameworkWrapper();
  }

  public boolean isLinkedProject() {
    AppleFileType fileType = getFileType();
    return fileType != null && fileType.isProjectWrapper();
  }

  @Nullable
  public Long getFileEncoding() {
    // Missing or non-numeric text gives null, which callers treat as the default encoding.
    String string = getString("fileEncoding");
    if (string != null) {
      try {
        return Long.parseLong(string);
      }
      catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  @Nullable
  public Charset getSuitableCharset() {
    AppleFileType fileType = getFileType();
    if (fileType != null && fileType.isTextFile()) {
      Long fileEncoding = getFileEncoding();
      //Default charset
      if (fileEncoding == null) {
        return null;
      }
      return ourCachedCharsets.computeIfAbsent(fileEncoding,
                                               encoding -> {
                                                 String encodingName = Foundation.getEncodingName(encoding);
                                                 try {
                                                   return encodingName == null ? null : Charset.forName(encodingName);
                                                 }
                                                 catch (UnsupportedCharsetException e) {
                                                   return null;
                                                 }
                                               });
    }
    return null;
  }

  @Nullable
  public PBXProjectFile getLinkedProject() {
    // Only project wrappers qualify; the workspace finds the linked project by this reference's
    // resolved file.
    if (!isLinkedProject()) return null;
    CoreXcodeWorkspace workspace = CoreXcodeWorkspace.getInstance(getFile().getProject());
    return workspace == null ? null : workspace.findProject(findFile());
  }

  @Nullable
  public PBXGroup getParent() {
    return getFile().resolveParentObject(this);
  }

  public boolean isDescendantOf(@Nullable PBXReference maybeParent) {
    // Only a group can be an ancestor; the walk starts at this, so a group counts as its own
    // descendant.
    if (!(maybeParent instanceof PBXGroup)) return false;

    PBXReference child = this;
    while (child != null) {
      if (maybeParent == child) return true;
      child = child.getParent();
    }

    return false;
  }

  @SuppressWarnings("SpellCheckingInspection")
  @Nullable
  @NlsSafe
  public String resolvePath() {
    return resolvePath(getBuildSettingsProvider());
  }

  @Nullable
  public String resolvePath(@Nullable BuildSettingsProvider provider) {
    // Real path: the product name for target products, otherwise the "path" attribute.
    String path = myCachedRealPath.getValue();

    String sourceTree = getSourceTree();
    // Without a source tree the path can't be anchored.
    if (sourceTree == null) return null;

    // An absolute reference uses its real path directly, which may be null.
    if (SOURCE_TREE_ABSOLUTE.equals(sourceTree)) return path;

    String base = resolveSourceTree(sourceTree, provider);
    if (base == null) return null;

    // A reference without a path, such as a group with no folder, resolves to its base directory.
    if (path == null) return base;

    return resolvePath(base, path);
  }

  @Nullable
  public static String resolvePath(@NotNull String treeDir, @NotNull String path) {
    File file = new File(treeDir);

    while (path.startsWith("..")) {
      path = path.substring("..".length());
      path = StringUtil.trimStart(path, "/");
      file = file.getParentFile();
      if (file == null) {
        return null;
      }
    }

    file = new File(file, path);

    return Normalizer.normalize(file.getPath(), Normalizer.Form.NFC);
  }

  @Nullable
  public String resolveSourceTree(@NotNull String sourceTree, @Nullable BuildSettingsProvider provider) {
    if (SOURCE_TREE_ABSOLUTE.equals(sourceTree)) return null;

    if (SOURCE_TREE_GROUP.equals(sourceTree)) {
      PBXGroup parent = getParent();
      // The parent resolves its own source tree, so "<group>" chains recurse upward; a reference
      // with no parent is anchored at the project's base directory.
      return parent != null ? parent.resolvePath(provider) : getFile().getBaseDir().getPath();
    }

    if (SOURCE_TREE_SOURCE_ROOT.equals(sourceTree)) return getFile().getBaseDir().getPath();

    if (SOURCE_TREE_SDKROOT.equals(sourceTree)) {
      // SDKROOT uses the root of the SDK that the build setting names, not the setting's text.
      AppleSdk sdk = provider == null ? null : provider.getBuildSetting(sourceTree).getSdk();
      return sdk == null ? null : sdk.getRoot().toString();
    }

    // Any other tree name is read as a build setting holding an absolute directory.
    return provider == null ? null : provider.getBuildSetting(sourceTree).getAbsolutePath();
  }

  @Nullable
  public VirtualFile findFile() {
    return findFile(getBuildSettingsProvider());
  }

  /**
   * TODO: do not use {@link PBXReference} for navigation, use {@link PsiElement} objects instead!
   */
  @SuppressWarnings("override")
  @Nullable
  public PsiElement findElement(@NotNull Project project) {
    return findPsiElement();
  }

  /**
   * TODO: do not use {@link PBXReference} for navigation, use {@link PsiElement} objects instead!
   */
  @Nullable
  public PsiFileSystemItem findPsiElement() {
    return findPsiElementFromVirtualFile();
  }

  @Nullable
  protected final PsiFileSystemItem findPsiElementFromVirtualFile() {
    VirtualFile file = findFile();
    // A file deleted after resolving gives no PSI.
    if (file == null || !file.isValid()) {
      return null;
    }
    PsiManager psiManager = PsiManager.getInstance(getFile().getProject());
    return file.isDirectory() ? psiManager.findDirectory(file) : psiManager.findFile(file);
  }

  @Nullable
  public PBXReference findPhysicalParent() {
    PBXReference parent = this;
    PBXGroup mainGroup = getFile().getProjectObject().getMainGroup();
    while (parent != null && parent.getPath() == null) {
      if (parent.equals(mainGroup)) break;
      parent = parent.getParent();
    }
    return parent;
  }

  @Nullable
  public VirtualFile findFile(@Nullable BuildSettingsProvider provider) {
    return resolveFile(provider, false);
  }

  @Nullable
  public VirtualFile refreshAndFindFile() {
    // Only the provider lookup needs this read action; resolveFile takes its own read actions
    // around model access.
    return refreshAndFindFile(ReadAction.compute(() -> getBuildSettingsProvider()));
  }

  @Nullable
  public VirtualFile refreshAndFindFile(@Nullable BuildSettingsProvider provider) {
    return resolveFile(provider, true);
  }

  @Nullable
  private VirtualFile resolveFile(@Nullable BuildSettingsProvider settingsProvider,
                                  boolean refresh) {
    // Must run before myCachedResolve is read, because it clears a stale entry.
    long modificationCount = currentModificationCount(settingsProvider);
    CachedResolve resolve = myCachedResolve;
    if (resolve != null) {
      return resolve.getResolvedFile();
    }

    String path = ReadAction.compute(() -> resolvePath(settingsProvider));
    VirtualFile file = path == null
                       ? null
                       : refresh
                         ? StandardFileSystems.local().refreshAndFindFileByPath(path)
                         : StandardFileSystems.local().findFileByPath(path);

    if (file != null) {
      ReadAction.run(() -> updateEncoding(file));
    }

    // The stamp was read before resolving, so a PSI change made during the resolve leaves the
    // entry stale for the next call.
    myCachedResolve = new CachedResolve(modificationCount, settingsProvider, file);

    return file;
  }

  /**
   * Returns the project's PSI modification count. It clears the cache if that count moved, if a
   * different provider instance is passed (compared by identity), or if the cached file is no
   * longer valid.
   */
  private long currentModificationCount(@Nullable BuildSettingsProvider settingsProvider) {
    long modificationCount = PsiManager.getInstance(getFile().getProject()).getModificationTracker().getModificationCount();
    CachedResolve resolve = myCachedResolve;

    if (resolve == null) {
      return modificationCount;
    }

    if (resolve.getModificationStamp() != modificationCount
        || resolve.getBuildSettingsProvider() != settingsProvider
        || resolve.getResolvedFile() != null && !resolve.getResolvedFile().isValid()) {
      myCachedResolve = null;
    }

    return modificationCount;
  }

  @NotNull
  public <T extends PBXTarget> List<T> findTargets(@Nullable Class<T> targetClass) {
    return getFile().getTargetsFor(this, targetClass);
  }

  @NotNull
  public List<PBXBuildFile> findBuildFiles() {
    return getFile().getBuildFilesFor(this);
  }

  @Nullable
  public PBXNativeTarget findTargetForProduct(@Nullable BuildSettingsProvider provider) {
    return getFile().findTargetForProduct(this, provider);
  }

  @NotNull
  private BuildSettingsProvider getBuildSettingsProvider() {
    CoreXcodeWorkspace workspace = CoreXcodeWorkspace.getInstance(getFile().getProject());
    // A provider preferred by the workspace wins over the project file's own provider.
    BuildSettingsProvider settingsProvider = workspace == null ? null : workspace.getPreferredBuildSettingsProvider(this);
    if (settingsProvider != null) return settingsProvider;
    return getFile().getBuildSettingsProvider();
  }

  public boolean isDirectoryRef() {
    // Only a PBXFileReference typed "folder" counts as a directory reference.
    return this instanceof PBXFileReference && "folder".equals(getFileTypeId());
  }

  public boolean isProductReference() {
    return null != findOwnerTarget();
  }

  @Nullable
  public PBXNativeTarget findOwnerTarget() {
    // When several native targets name this reference as their product, the last one wins.
    return ContainerUtil.findLast(
      getFile().getTargets(PBXNativeTarget.class),
      target -> target.getProductReference() == this);
  }

  /**
   * Returns whether this reference actually is a file reference to an asset catalog.
   *
   * @return true iff an xcassets folder or a folder explicitly typed as an asset catalog
   */
  public boolean isAssetCatalog() {
    if (!(this instanceof PBXFileReference)) {
      return false;
    }
    VirtualFile file = findFile();
    if (file != null && file.isDirectory()) {
      return FileUtilRt.extensionEquals(file.getName(), "xcassets") ||
             "folder.assetcatalog".equals(getExplicitFileType());
    }
    return false;
  }

  @NotNull
  public static PBXReference effectiveTargetMember(@NotNull PBXReference ref) {
    if (ref instanceof PBXCompositeGroup) return ref;
    PBXGroup parent = ref.getParent();
    if (parent instanceof PBXCompositeGroup) return parent;
    return ref;
  }

  public boolean isPhysical() {
    return !isVirtual();
  }

  /**
   * References are physical by default; subclasses may override this.
   */
  public boolean isVirtual() {
    return false;
  }

  /**
   * Runs in two phases. Under the read lock it returns early if there is no encoding attribute, if
   * another project owns the marker, or if no charset fits. Under the write lock it checks the
   * marker again, since it may have changed between the locks. The setCharset callback runs only
   * when the charset really changes: the first change creates the marker for this project with a
   * count of 1, and later changes raise the count.
   */
  private void updateEncoding(@NotNull VirtualFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (getFileEncoding() == null) return;

    Project project = getFile().getProject();
    Charset encoding;
    ourReadWriteLock.readLock().lock();
    try {
      UpdatingEncodingState updatingEncodingState = file.getUserData(UPDATING_ENCODING_FROM_MODEL);
      // After its owning project is disposed, a marker counts as different for every project, so
      // it blocks updates until its count reaches zero.
      if (updatingEncodingState != null && updatingEncodingState.isDifferentProject(project)) {
        return;
      }
      encoding = getSuitableCharset();
      if (encoding == null) return;
    }
    finally {
      ourReadWriteLock.readLock().unlock();
    }

    ourReadWriteLock.writeLock().lock();
    try {
      UpdatingEncodingState updatingEncodingState = file.getUserData(UPDATING_ENCODING_FROM_MODEL);
      if (updatingEncodingState != null && updatingEncodingState.isDifferentProject(project)) {
        return;
      }
      file.setCharset(
        encoding,
        updatingEncodingState == null
        ? () -> file.putUserData(UPDATING_ENCODING_FROM_MODEL, new UpdatingEncodingState(project))
        : () -> updatingEncodingState.myEventCount++
      );
      LoadTextUtil.clearCharsetAutoDetectionReason(file);
    }
    finally {
      ourReadWriteLock.writeLock().unlock();
    }
  }

  @Nullable
  public static UpdatingEncodingState clearUpdatingEncodingFromModel(@NotNull VirtualFile file) {
    // Requires write access. Each call takes back one counted change and removes the marker when
    // the count reaches zero; it returns the state, or null when the file has no marker.
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    UpdatingEncodingState updatingEncodingState = file.getUserData(UPDATING_ENCODING_FROM_MODEL);
    if (updatingEncodingState == null) return null;

    if (--updatingEncodingState.myEventCount == 0) {
      file.putUserData(UPDATING_ENCODING_FROM_MODEL, null);
    }
    return updatingEncodingState;
  }

  /**
   * Registered with its project through Disposer, so disposing the project clears myProject.
   * Fields are volatile because they are read under the read lock and changed under the write lock
   * or write access.
   */
  public static final class UpdatingEncodingState implements Disposable {
    @Nullable private volatile Project myProject;
    private volatile int myEventCount;

    private UpdatingEncodingState(@NotNull Project project) {
      myProject = project;
      // Starts at 1 because it is created inside the callback of the first charset change.
      myEventCount = 1;
      Disposer.register(project, this);
    }

    public boolean isDifferentProject(@NotNull Project project) {
      return myProject != project;
    }

    @Override
    public void dispose() {
      myProject = null;
    }
  }

  /**
   * Immutable snapshot of one resolveFile result and the conditions it is valid for.
   */
  private static final class CachedResolve {
    private final long modificationStamp;
    @Nullable
    private final BuildSettingsProvider buildSettingsProvider;
    @Nullable
    private final VirtualFile resolvedFile;

    private CachedResolve(long modificationStamp, @Nullable BuildSettingsProvider settingsProvider, @Nullable VirtualFile resolvedFile) {
      this.modificationStamp = modificationStamp;
      this.resolvedFile = resolvedFile;
      this.buildSettingsProvider = settingsProvider;
    }

    public long getModificationStamp() {
      return modificationStamp;
    }

    @Nullable
    public BuildSettingsProvider getBuildSettingsProvider() {
      return buildSettingsProvider;
    }

    @Nullable
    public VirtualFile getResolvedFile() {
      return resolvedFile;
    }
  }
}
