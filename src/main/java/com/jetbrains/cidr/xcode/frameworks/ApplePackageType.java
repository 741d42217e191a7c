/*
 * Wraps one package-type entry of an Apple platform spec plist. The constructor copies the
 * identifier, base reference, display strings, product reference and default build settings out of
 * the plist, and the getters expose them. The type named by BasedOn is not stored; it is looked up
 * through the owning platform on each call. Build-setting lookup is delegated to a provider that
 * is given both this entry's own settings and that looked-up base type.
 */
package com.jetbrains.cidr.xcode.frameworks;

import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingValuesProvider;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingValuesProviderWithBase;
import com.jetbrains.cidr.xcode.plist.Plist;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApplePackageType implements BuildSettingValuesProvider {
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
  private final String myProductReferenceName;
  @Nullable
  private final String myProductReferenceFileType;

  @NotNull
  private final Dictionary myBuildSettings;
  @NotNull
  private final BuildSettingValuesProvider mySettingValuesProvider;

  /**
   * Identifier is mandatory (getNotNullString); every other key is optional and stays null. A
   * missing ProductReference or DefaultBuildSettings falls back to the shared empty dictionary.
   */
  ApplePackageType(@NotNull Plist plist, @NotNull ApplePlatform platform) {
    myPlatform = platform;

    myId = plist.getNotNullString("Identifier");
    myBasedOn = plist.getString("BasedOn");

    myName = plist.getString("Name");
    myDescription = plist.getString("Description");

    Dictionary productReference = plist.getDictionary("ProductReference", Dictionary.EMPTY_DICTIONARY);
    myProductReferenceName = productReference.getString("Name");
    myProductReferenceFileType = productReference.getString("FileType");

    myBuildSettings = plist.getDictionary("DefaultBuildSettings", Dictionary.EMPTY_DICTIONARY);
    // getBase calls getBaseType on every use rather than caching, so the base is resolved against
    // whatever the platform holds at lookup time.
    mySettingValuesProvider = new BuildSettingValuesProviderWithBase() {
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
  public ApplePackageType getBaseType() {
    return myPlatform.findPackageType(myBasedOn);
  }

  @Nullable
  public String getName() {
    return myName;
  }

  @Nullable
  public String getDescription() {
    return myDescription;
  }

  @Nullable
  public String getProductReferenceName() {
    return myProductReferenceName;
  }

  @Nullable
  public String getProductReferenceFileType() {
    return myProductReferenceFileType;
  }

  @NotNull
  @Override
  public Dictionary getDeclaredBuildSettingValues() {
    return mySettingValuesProvider.getDeclaredBuildSettingValues();
  }

  /**
   * Example: id A, BasedOn B and Name N give "A(B): N"; with no BasedOn and no Name it gives "A:
   * null".
   */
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
