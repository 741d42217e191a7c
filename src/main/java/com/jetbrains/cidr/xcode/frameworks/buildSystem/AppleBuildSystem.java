/*
 * Builds one build-system definition from a property list by reading its identifier, name,
 * optional base reference and a list of setting dictionaries, each turned into a specification by
 * readSetting and kept in declaration order. Specification, description, category and setting-name
 * lookups check this object first and then fall back to the base build system. That base is
 * resolved through the provider by reference on every call rather than stored. Declared values
 * come from an inner provider that exposes each specification's non-null default and chains to the
 * same base.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.NullableFunction;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.plist.Plist;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppleBuildSystem implements BuildSettingValuesProvider, BuildSettingSpecificationProvider, BuildSettingDescriptionProvider, DomainAware {
  @NotNull
  private final AppleBuildSystemProvider myProvider;
  @NotNull
  private final String myId;
  @Nullable
  private final String myName;
  @Nullable
  private final String myDomain;
  @Nullable
  private final String myBasedOnRef;

  @NotNull
  private final Map<String, BuildSettingSpecification> mySettings;
  /**
   * Its getSettings collects the non-null defaults of mySettings, and its base is whatever
   * getBaseBuildSystem resolves at the time of the call.
   */
  @NotNull
  private final BuildSettingValuesProvider mySettingValuesProvider;
  /**
   * May be null, in which case description and category lookups go straight to the base build
   * system.
   */
  @Nullable
  private final BuildSettingDescriptions myDescriptions;

  public enum Type {
    CORE("com.apple.build-system.core"),
    NATIVE("com.apple.build-system.native"),
    STANDARD_SETTINGS("com.apple.buildsettings.standard");

    @NotNull
    private final @NonNls String myId;

    Type(@NonNls @NotNull String id) {
      myId = id;
    }

    @NotNull
    public @NonNls String getId() {
      return myId;
    }
  }

  public AppleBuildSystem(@NotNull Path file, @NotNull Plist plist,
                          @NotNull AppleBuildSystemProvider provider,
                          @Nullable NullableFunction<String, List<Object>> enumValuesOverrider,
                          @Nullable String domain) {
    myProvider = provider;
    myId = plist.getNotNullString("Identifier");
    myName = plist.getString("Name");
    myBasedOnRef = plist.getString("BasedOn");
    myDomain = domain;

    // "Options" is tried first and "Properties" only when it is absent, defaulting to an empty
    // list, so a plist with neither yields no settings.
    List<Dictionary> allBuildSettings = plist.getAttributeList("Options", Dictionary.class, null);
    if (allBuildSettings == null) {
      allBuildSettings = plist.getAttributeList("Properties", Dictionary.class, Collections.emptyList());
    }

    // LinkedHashMap keeps settings in plist order; a later entry with the same Name replaces the
    // earlier specification but keeps its first position.
    Map<String, BuildSettingSpecification> settings = new LinkedHashMap<>();
    for (Dictionary each : allBuildSettings) {
      readSetting(file, each, settings, enumValuesOverrider);
    }
    // Made unmodifiable because getBuildSettings hands out this map's key set directly when there
    // is no base.
    mySettings = Collections.unmodifiableMap(settings);
    mySettingValuesProvider = new BuildSettingValuesProviderWithBase() {
      @Override
      protected BuildSettingValuesProvider getBase() {
        return getBaseBuildSystem();
      }

      @NotNull
      @Override
      protected Dictionary getSettings() {
        Dictionary result = new Dictionary();
        for (Map.Entry<String, BuildSettingSpecification> e : mySettings.entrySet()) {
          String name = e.getKey();
          BuildSettingSpecification spec = e.getValue();
          Object defaultValue = spec.getDefaultValue();
          if (defaultValue != null) {
            result.put(name, defaultValue);
          }
        }
        return result;
      }
    };
    // Three candidate .strings paths are built from myName: beside the plist, and inside
    // English.lproj and en.lproj subdirectories of the same folder.
    myDescriptions = BuildSettingsUtilKt.loadDescriptionsLayout(file.getParent().resolve(myName + ".strings"),
                                            file.getParent().resolve(FileUtil.join("English.lproj", myName + ".strings")),
                                            file.getParent().resolve(FileUtil.join("en.lproj", myName + ".strings")));
  }

  /**
   * Parses one setting dictionary into a specification and stores it in result under its Name,
   * overwriting any earlier entry with that name; entries without a Name are logged at debug level
   * and skipped.
   */
  public static void readSetting(@NotNull Path file, @NotNull Dictionary each,
                                 @NotNull Map<String, BuildSettingSpecification> result,
                                 @Nullable NullableFunction<String, List<Object>> enumValuesOverrider) {
    String settingName = each.getString("Name");
    String displayName = each.getString("DisplayName");
    String description = each.getString("Description");
    @NonNls String settingType = each.getString("Type");
    String settingUIType = each.getString("UIType");
    String settingCategoryName = each.getString("Category");
    Object defaultValue = each.getAttribute("DefaultValue", null);
    if (settingName == null) {
      XCLog.LOG.debug("Cannot read build option's name in file: " + file + ":\n" + each);
      return;
    }
    BuildSettingSpecification spec;
    // Type names match case-insensitively. The overrider wins when it returns a list; if it is
    // absent or returns null, the dictionary's "Values" list is used, or an empty list when that
    // is missing too.
    if ("Enumeration".equalsIgnoreCase(settingType) || "enum".equalsIgnoreCase(settingType)) {
      List<Object> values = null;
      if (enumValuesOverrider != null) values = enumValuesOverrider.fun(settingName);
      if (values == null) values = each.getAttributeList("Values", Object.class, Collections.emptyList());

      spec = new EnumBuildSettingSpecification(settingName, values, displayName, description, settingUIType, settingCategoryName, defaultValue);
    }
    else {
      BuildSettingSpecification.Type type;
      // A missing Type is treated as a plain string.
      if (settingType == null || "String".equalsIgnoreCase(settingType)) {
        type = BuildSettingSpecification.Type.STRING;
      }
      else if ("Boolean".equalsIgnoreCase(settingType) || "bool".equalsIgnoreCase(settingType)) {
        type = BuildSettingSpecification.Type.BOOLEAN;
      }
      else if ("StringList".equalsIgnoreCase(settingType)) {
        type = BuildSettingSpecification.Type.STRING_LIST;
      }
      else if ("Path".equalsIgnoreCase(settingType)) {
        type = BuildSettingSpecification.Type.PATH;
      }
      else if ("PathList".equalsIgnoreCase(settingType)) {
        type = BuildSettingSpecification.Type.PATH_LIST;
      }
      else if ("CompilerVersion".equalsIgnoreCase(settingType) ||
               "CodeSignIdentity".equalsIgnoreCase(settingType) ||
               "ProvisioningProfile".equalsIgnoreCase(settingType) ||
               "ProvisioningProfileSpecifier".equalsIgnoreCase(settingType) ||
               "DevelopmentTeam".equalsIgnoreCase(settingType) ||
               "CodeSignStyle".equalsIgnoreCase(settingType)) {
        type = BuildSettingSpecification.Type.STRING;
      }
      else {
        // An unrecognised type still yields a STRING specification, so the setting is kept rather
        // than dropped.
        XCLog.LOG.warn("unknown build setting type in file " + file + ":\n" + each);
        type = BuildSettingSpecification.Type.STRING;
      }
      spec = new BuildSettingSpecification(type, settingName, displayName, description, settingUIType, settingCategoryName, defaultValue);
    }
    result.put(settingName, spec);
  }

  @NotNull
  public String getId() {
    return myId;
  }

  @Nullable
  public String getName() {
    // Walks up the base chain until some build system declares a name, or returns null at the end
    // of the chain.
    if (myName != null) return myName;
    AppleBuildSystem baseBuildSystem = getBaseBuildSystem();
    return baseBuildSystem == null ? null : baseBuildSystem.getName();
  }

  @Nullable
  @Override
  public String getDomain() {
    return myDomain;
  }

  @Nullable
  public AppleBuildSystem getBaseBuildSystem() {
    // Resolved through the provider on each call, so the result follows the provider's current
    // state and may be null even when a reference is set.
    return myBasedOnRef == null ? null :
           myProvider.findBuildSystemByRef(myBasedOnRef);
  }

  @Nullable
  public String getBaseBuildSystemRef() {
    return myBasedOnRef;
  }

  @NotNull
  @Override
  public Set<String> getBuildSettings() {
    // Without a base this returns the own key set uncopied; with a base it copies into a HashSet,
    // losing declaration order, and adds the base's names recursively, e.g. own {A, B} and base
    // {B, C} give {A, B, C}.
    Set<String> result = mySettings.keySet();
    AppleBuildSystem baseBuildSystem = getBaseBuildSystem();
    if (baseBuildSystem != null) {
      result = new HashSet<>(result);
      result.addAll(baseBuildSystem.getBuildSettings());
    }
    return Collections.unmodifiableSet(result);
  }

  @Nullable
  @Override
  public BuildSettingSpecification getSpecification(@Nullable String settingName) {
    if (settingName == null) return null;
    // A setting declared here shadows a base specification with the same name.
    BuildSettingSpecification result = mySettings.get(settingName);
    if (result == null) {
      AppleBuildSystem baseBuildSystem = getBaseBuildSystem();
      result = baseBuildSystem == null ? null : baseBuildSystem.getSpecification(settingName);
    }
    return result;
  }

  @Nullable
  @Override
  public BuildSettingDescription getDescription(@Nullable String settingName) {
    if (settingName == null) return null;
    // Only a null result falls through to the base, so a description found here hides the base's
    // one for the same setting.
    BuildSettingDescription result = myDescriptions == null ? null : myDescriptions.getDescription(settingName);
    if (result == null) {
      AppleBuildSystem baseBuildSystem = getBaseBuildSystem();
      result = baseBuildSystem == null ? null : baseBuildSystem.getDescription(settingName);
    }
    return result;
  }

  @Nullable
  @Override
  public String getCategoryDescription(@Nullable String category) {
    if (category == null) return null;
    String result = myDescriptions == null ? null : myDescriptions.getCategoryDescription(category);
    if (result == null) {
      AppleBuildSystem baseBuildSystem = getBaseBuildSystem();
      result = baseBuildSystem == null ? null : baseBuildSystem.getCategoryDescription(category);
    }
    return result;
  }

  @NotNull
  @Override
  public Dictionary getDeclaredBuildSettingValues() {
    // Delegates to the inner provider built in the constructor, which pairs this build system's
    // defaults with those of the base.
    return mySettingValuesProvider.getDeclaredBuildSettingValues();
  }

  @Override
  public @NonNls String toString() {
    // For domain "d", id "x" and base "y" this gives "Build System: d:x Based on: y"; either part
    // is omitted when null.
    return "Build System: " + (myDomain != null ? myDomain + ":" : "") + myId + (myBasedOnRef != null ? " Based on: " + myBasedOnRef : "");
  }
}
