/*
 * Wraps one product-type entry of an Apple platform spec plist, with constants for well-known
 * identifiers such as tool, application, framework and test bundles. The constructor reads
 * identifier, base reference, display strings, default target name, icon prefix, domain,
 * package-type ids, embedding build-phase injections and default build properties. Package types
 * and the base type are kept as ids and resolved through the owning platform when asked. Some
 * getters fall back to or append the base type's data along the BasedOn chain, while others return
 * only this entry's own values.
 */
package com.jetbrains.cidr.xcode.frameworks;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingValuesProvider;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingValuesProviderWithBase;
import com.jetbrains.cidr.xcode.plist.Plist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppleProductType implements BuildSettingValuesProvider {
  @NonNls
  public static final String TOOL_TYPE_ID = "com.apple.product-type.tool";

  @NonNls
  public static final String APPLICATION_TYPE_ID = "com.apple.product-type.application";
  @NonNls
  public static final String APPLICATION_EXTENSION_TYPE_ID = "com.apple.product-type.app-extension";
  @NonNls
  public static final String TV_APPLICATION_EXTENSION_TYPE_ID = "com.apple.product-type.tv-app-extension";

  @NonNls
  public static final String FRAMEWORK_TYPE_ID = "com.apple.product-type.framework";
  @NonNls
  public static final String STATIC_LIBRARY_TYPE_ID = "com.apple.product-type.library.static";
  @NonNls
  public static final String BUNDLE_TYPE_ID = "com.apple.product-type.bundle";

  @NonNls
  public static final String UNIT_TEST_TYPE_ID = "com.apple.product-type.bundle.unit-test";
  @NonNls
  public static final String UI_UNIT_TEST_TYPE_ID = "com.apple.product-type.bundle.ui-testing";

  @NotNull
  private final ApplePlatform myPlatform;

  @NotNull
  private final String myId;
  @Nullable
  private final String myBasedOn;

  @Nullable
  private final String myName;
  @Nullable
  private final String myDescription;

  @Nullable
  private final String myDefaultTargetName;
  @Nullable
  private final String myIconNamePrefix;
  @Nullable
  private final String myDomain;

  @NotNull
  private final List<String> myPackageTypes;
  @NotNull
  private final List<Dictionary> myBuildPhaseInjections;

  @NotNull
  private final Dictionary myBuildSettings;
  @NotNull
  private final BuildSettingValuesProvider mySettingsValuesProvider;

  /**
   * Only Identifier is required. Settings come from DefaultBuildProperties (not
   * DefaultBuildSettings as for package types) and default to a fresh empty dictionary, while both
   * lists default to empty.
   */
  AppleProductType(@NotNull Plist plist, @NotNull ApplePlatform platform) {
    myPlatform = platform;

    myId = plist.getNotNullString("Identifier");
    myBasedOn = plist.getString("BasedOn");

    myName = plist.getString("Name");
    myDescription = plist.getString("Description");

    myDefaultTargetName = plist.getString("DefaultTargetName");
    myIconNamePrefix = plist.getString("IconNamePrefix");
    myDomain = plist.getString("Domain");

    myPackageTypes = plist.getAttributeList("PackageTypes", String.class, Collections.emptyList());
    myBuildPhaseInjections = plist.getAttributeList("BuildPhaseInjectionsWhenEmbedding", Dictionary.class, Collections.emptyList());

    myBuildSettings = plist.getDictionary("DefaultBuildProperties", new Dictionary());
    // Same base-chained provider as for package types: getBase re-resolves BasedOn through the
    // platform on each call.
    mySettingsValuesProvider = new BuildSettingValuesProviderWithBase() {
      @Nullable
      @Override
      protected BuildSettingValuesProvider getBase() {
        return getBaseType();
      }

      @NotNull
      @Override
      protected Dictionary getSettings() {
        return myBuildSettings;
      }
    };
  }

  @NotNull
  public String getId() {
    return myId;
  }

  @Nullable
  public AppleProductType getBaseType() {
    return myPlatform.findProductType(myBasedOn);
  }

  @Nullable
  public String getName() {
    return myName;
  }

  @Nullable
  public String getDescription() {
    return myDescription;
  }

  /**
   * Inherited value: the nearest type along the BasedOn chain that declares DefaultTargetName
   * wins, and null comes back only if none does.
   */
  @Nullable
  public String getDefaultTargetName() {
    if (myDefaultTargetName != null) return myDefaultTargetName;

    final AppleProductType baseType = getBaseType();
    return baseType == null ? null : baseType.getDefaultTargetName();
  }

  @Nullable
  public String getIconNamePrefix() {
    return myIconNamePrefix;
  }

  @Nullable
  public String getDomain() {
    return myDomain;
  }

  /**
   * Own package types come first in declared order, followed by the base type's full list, built
   * recursively the same way. For example, ids [P1] here and [P2] on the base give [P1, P2]. Each
   * entry is whatever findPackageType returns for its id.
   */
  @NotNull
  public List<ApplePackageType> getPackageTypes() {
    final List<ApplePackageType> result = new ArrayList<>(myPackageTypes.size());

    for (String id : myPackageTypes) {
      result.add(myPlatform.findPackageType(id));
    }

    AppleProductType baseType = getBaseType();
    if (baseType != null) {
      result.addAll(baseType.getPackageTypes());
    }

    return Collections.unmodifiableList(result);
  }

  /**
   * Picks the first declared package-type id; only when this type declares none does it defer to
   * the base type's default.
   */
  @Nullable
  public ApplePackageType getDefaultPackageType() {
    String id = ContainerUtil.getFirstItem(myPackageTypes, null);

    if (id == null) {
      AppleProductType baseType = getBaseType();
      if (baseType != null) {
        return baseType.getDefaultPackageType();
      }
    }

    return myPlatform.findPackageType(id);
  }

  /**
   * Returns only this entry's injections, not the base type's, as a read-only view.
   */
  @NotNull
  public List<Dictionary> getBuildPhaseInjections() {
    return Collections.unmodifiableList(myBuildPhaseInjections);
  }

  @NotNull
  @Override
  public Dictionary getDeclaredBuildSettingValues() {
    return mySettingsValuesProvider.getDeclaredBuildSettingValues();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(myId);
    if (myBasedOn != null) {
      sb.append("(").append(myBasedOn).append(")");
    }
    sb.append(": ").append(myName);
    return sb.toString();
  }
}
