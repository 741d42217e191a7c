/*
 * Models one named build configuration in the project file, with its own settings in a
 * buildSettings dictionary and an optional base xcconfig file parsed through a separate values
 * provider. Writes go through applyBuildSetting, which uses the setting's earlier source and
 * modification state to decide whether the dictionary changes, and then may notify the project
 * trackers. The xcconfig is found either by a direct file reference or by a group anchor plus a
 * relative path, and the direct reference is tried first. User data is kept in an inner holder.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.util.UserDataHolderEx;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.XCConfigParser;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSetting;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingValuesProvider;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsProvider;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XCBuildConfiguration extends PBXObject implements BuildSettingValuesProvider, UserDataHolderEx {
  @NonNls public static final String BUILD_SETTINGS_ATTRIBUTE = "buildSettings";

  private final @NotNull BuildSettingValuesProvider myXCConfigValuesProvider;

  public XCBuildConfiguration(@NotNull PBXProjectFile file) {
    super(file);

    // Calls the parser on each request and resolves the xcconfig file anew each time.
    myXCConfigValuesProvider = new BuildSettingValuesProvider() {
      @Override
      public @NotNull Dictionary getDeclaredBuildSettingValues() {
        return XCConfigParser.parseFile(XCBuildConfiguration.this.getFile(), XCBuildConfiguration.this.getXCConfigFile());
      }
    };
  }

  public @NotNull @NlsSafe String getName() {
    return getNotNullString("name");
  }

  public boolean isDebug() {
    // Case-insensitive substring match, so both "Debug-Staging" and "ADHOC_DEBUG" count as debug.
    return StringUtil.containsIgnoreCase(getName(), "debug");
  }

  public @Nullable XCBuildConfiguration getBaseConfiguration() {
    // The base is the project-level configuration with the same name; when that lookup returns
    // this object itself, there is no base.
    XCBuildConfiguration buildConfiguration = getFile().getProjectObject().findBuildConfiguration(getName());
    return buildConfiguration == this ? null : buildConfiguration;
  }

  @Deprecated
  public @Nullable PBXTarget getTarget() {
    List<PBXTarget> targets = getTargets();
    if (targets.isEmpty()) return null;
    // With several targets, the first non-aggregate one wins; if all are aggregate, the first
    // target is returned.
    if (targets.size() == 1) return targets.get(0);
    return targets.stream()
                  .filter(t -> !(t instanceof PBXAggregateTarget))
                  .findFirst()
                  .orElse(ContainerUtil.getFirstItem(targets));
  }

  public @NotNull List<PBXTarget> getTargets() {
    List<PBXTarget> targets = getFile().findTargetsFor(this);
    return targets;
  }

  public @NotNull Project getProject() {
    return getFile().getProject();
  }

  public boolean setBuildSetting(@Nullable BuildSetting setting) {
    return setBuildSetting(setting, true);
  }

  public boolean setBuildSetting(@Nullable BuildSetting setting, boolean notify) {
    boolean changed = applyBuildSetting(setting);
    if (changed && notify) {
      notifyWorkspaceChanged();
    }
    return changed;
  }

  private boolean applyBuildSetting(@Nullable BuildSetting setting) {
    if (setting == null) {
      return false;
    }

    // The dictionary is created and attached before the checks below, so it can be added even when
    // the method returns false.
    Dictionary values = getDictionary(BUILD_SETTINGS_ATTRIBUTE, null);
    if (values == null) {
      values = new PBXDictionary(getFile());
      setAttribute(BUILD_SETTINGS_ATTRIBUTE, values);
    }

    // These values are read before reset() so that the decisions below see the setting's state
    // from before the reset.
    final boolean wasModified = setting.getUnresolvedValueSource() != null;
    final boolean wasDefinedHere = setting.isDefinedIn(this);
    final boolean modified = setting.isModified();
    final String name = setting.getName();
    final Object unresolvedValue = setting.getUnresolvedValue();
    setting.reset();

    // Unchanged when the setting never had a value source and was not edited, or when it is
    // defined here and not edited.
    if (!wasModified && !modified) {
      return false;
    }

    if (wasDefinedHere && !modified) {
      return false;
    }

    // A null value for a setting that is neither defined here nor present in the dictionary is a
    // no-op; otherwise the name is set to the unresolved value, which may be null.
    if (!wasDefinedHere && unresolvedValue == null && !values.containsKey(name)) {
      return false;
    }

    values.setAttribute(name, unresolvedValue);
    return true;
  }

  private void notifyWorkspaceChanged() {
    XcodeProjectTrackers.getInstance(getProject()).workspaceChanged(XcodeProjectEvent.BUILD_SETTINGS_CHANGED);
  }

  @Override
  public @NotNull Dictionary getDeclaredBuildSettingValues() {
    return getDictionary(BUILD_SETTINGS_ATTRIBUTE, EMPTY_DICTIONARY);
  }

  public @Nullable VirtualFile getXCConfigFile() {
    final PBXFileReference ref = getBaseConfigurationReference();
    final BuildSettingsProvider bsp = getFile().getBuildSettingsProvider();
    if (ref != null) {
      return ref.findFile(bsp);
    }

    final var refRel = getRelativeBaseConfigurationReference();
    final var anchor = refRel == null ? null : refRel.anchorRef().findFile(bsp);
    // Example: an anchor group resolving to Config with relative path Base/Shared.xcconfig looks
    // up Config/Base/Shared.xcconfig.
    return anchor == null ? null : anchor.findFileByRelativePath(refRel.relativePath());
  }

  public @Nullable String getXCConfigFilePath() {
    final PBXFileReference ref = getBaseConfigurationReference();
    final BuildSettingsProvider bsp = getFile().getBuildSettingsProvider();
    if (ref != null) {
      return ref.resolvePath(bsp);
    }

    final var refRel = getRelativeBaseConfigurationReference();
    final var anchor = refRel == null ? null : refRel.anchorRef().resolvePath(bsp);
    return anchor == null ? null : PBXReference.resolvePath(anchor, refRel.relativePath());
  }

  private @Nullable PBXFileReference getBaseConfigurationReference() {
    return resolveAttribute("baseConfigurationReference", PBXFileReference.class);
  }

  private @Nullable RelativeXCConfigFileReference getRelativeBaseConfigurationReference() {
    final var relPath = getString("baseConfigurationReferenceRelativePath");
    // The anchor is resolved only when a relative path exists, and a missing anchor gives null.
    final var anchor = relPath == null ? null : resolveAttribute("baseConfigurationReferenceAnchor", PBXGroup.class);

    return anchor == null ? null : new RelativeXCConfigFileReference(relPath, anchor);
  }

  private record RelativeXCConfigFileReference(@NotNull String relativePath, @NotNull PBXGroup anchorRef) {
  }

  public @NotNull BuildSettingValuesProvider getXCConfigBuildSettingValuesProvider() {
    return myXCConfigValuesProvider;
  }

  @Override
  @NonNls
  public String toString() {
    List<PBXTarget> targets = getTargets();
    // Example: targets App and Tests with configuration Debug give "App,Tests - Debug"; with no
    // targets the result is "(null) - Debug".
    String targetName = !targets.isEmpty()
                        ? StringUtil.join(targets, target -> target.getName(), ",")
                        : "(null)";
    return targetName + " - " + getName();
  }

  // UserDataHolder

  private final @NotNull UserDataHolderEx myDataHolder = new UserDataHolderBase();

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
}
