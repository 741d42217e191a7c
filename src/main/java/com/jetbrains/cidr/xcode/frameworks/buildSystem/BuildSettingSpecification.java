/*
 * Describes one build setting: its value type, key, display name, description text, UI type,
 * category and default value. All fields are final and set only by the constructor.
 * getDescription(name) answers only for this setting's own key, and the two is-checks classify the
 * setting by comparing its UI type with fixed strings.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import java.util.Objects;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BuildSettingSpecification implements BuildSettingDescriptionProvider {
  public enum Type { STRING, BOOLEAN, PATH, ENUM, STRING_LIST, PATH_LIST }

  @NonNls private static final String SDKROOT_TYPE = "SDKRoot";

  @NonNls private static final String ARCHITECTURES_TYPE = "Architectures";

  @NotNull
  private final Type myType;
  @NotNull
  private final String myName;
  @Nullable
  private final String myDisplayName;
  @Nullable
  private final String myDescription;
  @Nullable
  private final String myUIType;
  @Nullable
  private final String myCategory;
  /**
   * Stored untyped, so callers must interpret the default according to getType.
   */
  @Nullable
  private final Object myDefaultValue;

  public BuildSettingSpecification(@NotNull final Type type, @NotNull final String name, @Nullable final String displayName,
                                   @Nullable final String description, @Nullable final String UIType,
                                   @Nullable final String category, @Nullable final Object defaultValue) {
    myType = type;
    myName = name;
    myDisplayName = displayName;
    myDescription = description;
    myUIType = UIType;
    myCategory = category;
    myDefaultValue = defaultValue;
  }

  @NotNull
  public Type getType() {
    return myType;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Nullable
  public String getDisplayName() {
    return myDisplayName;
  }

  @Nullable
  public String getDescription() {
    return myDescription;
  }

  @Nullable
  @Override
  public BuildSettingDescription getDescription(@Nullable final String name) {
    // Any other name, including null, yields null; a match builds a fresh BuildSettingDescription
    // from the display name and the description text.
    return !Objects.equals(name, myName) ? null : new BuildSettingDescription(getDisplayName(), getDescription());
  }

  @Nullable
  public String getUIType() {
    return myUIType;
  }

  public boolean isSDKSetting() {
    // The comparison is called on the constant, so a null UI type returns false instead of
    // throwing.
    return SDKROOT_TYPE.equals(getUIType());
  }

  public boolean isArchitecturesSetting() {
    // Same comparison as isSDKSetting against a different string; a setting cannot satisfy both.
    return ARCHITECTURES_TYPE.equals(getUIType());
  }

  @Nullable
  public String getCategory() {
    return myCategory;
  }

  @Nullable
  public Object getDefaultValue() {
    return myDefaultValue;
  }
}
