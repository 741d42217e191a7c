/*
 * Resolves build settings for one build configuration on top of a caching resolver, taking the
 * project file and target from that configuration. The deployment target is looked up under a
 * platform-specific setting name chosen from the base SDK. Static helpers map between those names
 * and platform types in both directions. A raw variant reads the SDK and architectures straight
 * from the SDKROOT and ARCHS settings.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.project.Project;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSetting;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.CachingBuildSettingsResolver;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public abstract class XCCoreBuildSettings extends CachingBuildSettingsResolver {
  protected XCCoreBuildSettings(@NotNull Project project) {
    super(project);
  }

  @Nullable
  public AppleSdk getBaseSdk() {
    return getSdk();
  }

  @Nullable
  public String getDeploymentTarget() {
    BuildSetting ds = getDeploymentTargetSetting();
    return ds != null ? ds.getString() : null;
  }

  @Nullable
  public BuildSetting getDeploymentTargetSetting() {
    AppleSdk baseSdk = getBaseSdk();
    // Without a base SDK the platform, and so the setting name, is unknown, so no setting is
    // returned.
    if (baseSdk == null) {
      return null;
    }
    else {
      return getBuildSetting(getDeploymentTargetSettingName(baseSdk));
    }
  }

  @Override
  @NotNull
  protected abstract XCBuildConfiguration getBuildConfiguration();

  @Override
  @NotNull
  protected PBXProjectFile getProjectFile() {
    return getBuildConfiguration().getFile();
  }

  @Override
  @Nullable
  protected PBXTarget getTarget() {
    return getBuildConfiguration().getTarget();
  }

  @TestOnly
  @Nullable
  public PBXTarget getTargetForTests() {
    return getTarget();
  }

  @NotNull
  public static String getDeploymentTargetSettingName(@NotNull AppleSdk sdk) {
    // Simulator platforms share the device's setting name, so an IOS_SIMULATOR SDK yields
    // IPHONEOS_DEPLOYMENT_TARGET. The switch expression has no default, so it must cover every
    // platform type to compile.
    return switch (sdk.getPlatform().getType()) {
      case IOS, IOS_SIMULATOR -> "IPHONEOS_DEPLOYMENT_TARGET";
      case WATCH, WATCH_SIMULATOR -> "WATCHOS_DEPLOYMENT_TARGET";
      case VISION, VISION_SIMULATOR -> "XROS_DEPLOYMENT_TARGET";
      case TVOS, TVOS_SIMULATOR -> "TVOS_DEPLOYMENT_TARGET";
      case MACOS -> "MACOSX_DEPLOYMENT_TARGET";
    };
  }

  @Nullable
  public static ApplePlatform.Type getSdkTypeByDeploymentTargetSettingName(@NotNull String name) {
    // Names map back only to device types, never to simulator types, so a round trip through
    // getDeploymentTargetSettingName loses the simulator distinction. Unknown names give null.
    return switch (name) {
      case "IPHONEOS_DEPLOYMENT_TARGET" -> ApplePlatform.Type.IOS;
      case "WATCHOS_DEPLOYMENT_TARGET" -> ApplePlatform.Type.WATCH;
      case "XROS_DEPLOYMENT_TARGET" -> ApplePlatform.Type.VISION;
      case "TVOS_DEPLOYMENT_TARGET" -> ApplePlatform.Type.TVOS;
      case "MACOSX_DEPLOYMENT_TARGET" -> ApplePlatform.Type.MACOS;
      default -> null;
    };
  }

  @NotNull
  public static XCCoreBuildSettings getRawCoreBuildSettings(@NotNull XCBuildConfiguration config) {
    return new XCCoreBuildSettings(config.getProject()) {
      @NotNull
      @Override
      protected XCBuildConfiguration getBuildConfiguration() {
        return config;
      }

      @Override
      protected AppleSdk getSdk() {
        // Raw settings take the SDK from SDKROOT and the architectures from ARCHS as resolved for
        // this configuration.
        return getBuildSetting("SDKROOT").getSdk();
      }

      @NotNull
      @Override
      protected Set<ArchitectureValue> getArchitectures() {
        return getBuildSetting("ARCHS").getArchitectures();
      }

      @Override
      protected boolean areSdkAndArchitectureOverridden() {
        return false;
      }
    };
  }
}
