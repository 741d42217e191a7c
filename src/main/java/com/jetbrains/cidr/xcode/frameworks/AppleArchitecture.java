/*
 * Holds one architecture entry of a platform spec, read from a Plist when constructed, and
 * resolves virtual architectures to real ones. An entry with a RealArchitectures list is virtual.
 * Without that list it counts as real, except that a NATIVE_ARCH_ACTUAL setting fills the list
 * with the host's native architecture id. getRealArchitectures also follows a NATIVE_ARCH setting
 * through the platform's standard native architecture. Entries sort by SortNumber and can limit
 * the deployment targets they accept to a version range.
 */
package com.jetbrains.cidr.xcode.frameworks;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Version;
import com.intellij.util.Range;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.plist.Plist;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppleArchitecture implements Comparable<AppleArchitecture> {
  @NonNls public static final String[] PLATFORM_STANDARD_ARCHS_ID = {"Standard", "PlatformStandard"};
  @NonNls public static final String NATIVE_ARCH = "NATIVE_ARCH";
  @NonNls public static final String NATIVE_ARCH_ACTUAL = "NATIVE_ARCH_ACTUAL";
  @NonNls public static final String ARCHS_STANDARD = "ARCHS_STANDARD";
  @NonNls public static final String ARCHS_STANDARD_INCLUDING_64_BIT = "ARCHS_STANDARD_INCLUDING_64_BIT";
  @NonNls public static final String ARCHS_STANDARD_32_BIT = "ARCHS_STANDARD_32_BIT";

  private final @NotNull ApplePlatform myPlatform;
  private final @NotNull @NlsSafe String myId;
  private final @Nullable @NlsSafe String myName;
  private final @Nullable String myDescription;
  private final @Nullable String myArchitectureSetting;
  private final @Nullable List<String> myRealArchitectures;
  private final @Nullable Range<Version> myDeploymentTargetRange;
  private final boolean myListInEnum;
  private final int mySortNumber;

  AppleArchitecture(@NotNull Plist architecture, @NotNull ApplePlatform platform) throws InvalidSpecException {
    myPlatform = platform;
    myId = architecture.getNotNullString("Identifier");
    myName = architecture.getString("Name");
    myDescription = architecture.getString("Description");
    myArchitectureSetting = architecture.getString("ArchitectureSetting");
    myListInEnum = architecture.getBoolean("ListInEnum", false);

    int sortNumber;
    try {
      sortNumber = Integer.parseInt(architecture.getString("SortNumber"));
    }
    catch (NumberFormatException e) {
      // Missing or malformed sort numbers sort last
      sortNumber = Integer.MAX_VALUE;
    }
    mySortNumber = sortNumber;

    List<String> realArchitectures = architecture.getAttributeList("RealArchitectures", String.class, null);
    // A NATIVE_ARCH_ACTUAL entry with no explicit list is bound to the host's native id here at
    // construction, which makes it non-real.
    if (realArchitectures == null && NATIVE_ARCH_ACTUAL.equals(myArchitectureSetting)) {
      realArchitectures = Collections.singletonList(AppleSdkManager.getActualMacOSNativeArchitectureId());
    }
    myRealArchitectures = realArchitectures;

    List<String> deploymentTargetRange = architecture.getAttributeList("DeploymentTargetRange", String.class, null);
    if (deploymentTargetRange == null) {
      myDeploymentTargetRange = null;
    }
    else {
      // The list needs at least two elements: the first is the low bound and the second the high
      // bound. If either fails to parse, the range is dropped and every target then matches.
      Version lowVersion = Version.parseVersion(deploymentTargetRange.get(0));
      Version highVersion = Version.parseVersion(deploymentTargetRange.get(1));
      myDeploymentTargetRange = lowVersion != null && highVersion != null ? new Range<>(lowVersion, highVersion) : null;
    }
  }

  public @NotNull ApplePlatform getPlatform() {
    return myPlatform;
  }

  public @NotNull String getId() {
    return myId;
  }

  public @NotNull @NlsSafe String getDisplayableName() {
    return myName == null ? myId : myName;
  }

  public @Nullable String getDescription() {
    return myDescription;
  }

  public @Nullable String getArchitectureSetting() {
    return myArchitectureSetting;
  }

  /**
   * "Real" means only that no RealArchitectures mapping exists, so a NATIVE_ARCH entry without a
   * list counts as real here, even though getRealArchitectures may redirect it.
   */
  public boolean isReal() {
    return myRealArchitectures == null;
  }

  public @NotNull List<String> getRealArchitectures() {
    if (myRealArchitectures == null) {
      // A NATIVE_ARCH entry delegates to the platform's standard native architecture and returns
      // that entry's resolution. If the platform has none, the entry falls back to its own id.
      if (NATIVE_ARCH.equals(myArchitectureSetting)) {
        AppleArchitecture realArch = myPlatform.getStandardNativeArchitecture();
        if (realArch != null) {
          return realArch.getRealArchitectures();
        }
      }
      // A real architecture resolves to a list holding only its own id.
      return Collections.singletonList(myId);
    }
    return Collections.unmodifiableList(myRealArchitectures);
  }

  public boolean isListInEnum() {
    return myListInEnum;
  }

  public boolean matchesDeploymentTarget(@NotNull String target) {
    if (myDeploymentTargetRange == null) {
      return true;
    }
    final Version parsed = Version.parseVersion(target);
    // A target that cannot be parsed is accepted, just as when no range is set.
    if (parsed == null) return true;
    // Endpoints are excluded: with a range of 12.0 to 14.0, target 13.0 matches but 12.0 and 14.0
    // do not.
    return myDeploymentTargetRange.isWithin(parsed, false);
  }

  @Override
  public int compareTo(@NotNull AppleArchitecture other) {
    // Orders ascending by sort number: 1 against 3 gives -2, so the entry with 1 comes first.
    return mySortNumber - other.mySortNumber;
  }

  @Override
  public String toString() {
    return myId + ":" + myName + ":" + myDescription + ":" + myArchitectureSetting + ":" + myRealArchitectures;
  }
}
