/*
 * Resolves build settings of the sample project's targets through CachingBuildSettingsResolver
 * subclasses that resolver(...) builds with fixed inputs. The inputs are the named target, its
 * Debug configuration, an optional SDK and an optional architecture set, with no platform and no
 * extra settings. The single test runs inside a read action. It checks variable expansion,
 * $(inherited) along the chain, arch and sdk conditions, Xcode's folder settings, and an
 * undeclared setting.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.application.ReadAction;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.xcode.XcodeBase;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsResolver;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.CachingBuildSettingsResolver;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class BuildSettingsResolutionTest {
  @TempDir Path dir;
  XcodeTestProjects fixture;
  PBXProjectFile project;

  @BeforeEach
  void setUp() throws Exception {
    fixture = new XcodeTestProjects(dir);
    // The sample is copied into the temp folder and loaded through the fixture, so each test
    // starts from a fresh project file.
    project = fixture.load(XcodeTestProjects.copySample(dir.resolve("Sample")), "Sample.xcodeproj");
  }

  @AfterEach
  void tearDown() {
    fixture.close();
  }

  /**
   * Shorthand with no SDK, used for the architecture cases.
   */
  private BuildSettingsResolver resolver(String targetName, Set<ArchitectureValue> archs) {
    return resolver(targetName, null, archs);
  }

  /**
   * Passing null archs makes areArchitecturesOverridden false, so ARCHS is resolved from the
   * settings, as the SDK cases below need.
   */
  private BuildSettingsResolver resolver(String targetName, AppleSdk sdk, Set<ArchitectureValue> archs) {
    final PBXTarget target = project.findTarget(targetName, PBXTarget.class);
    final XCBuildConfiguration config = target.getBuildConfigurationList().findConfiguration("Debug");
    return new CachingBuildSettingsResolver(project.getProject()) {
      @Override
      protected PBXProjectFile getProjectFile() {
        return project;
      }

      @Override
      protected PBXTarget getTarget() {
        return target;
      }

      @Override
      protected XCBuildConfiguration getBuildConfiguration() {
        return config;
      }

      @Override
      protected ApplePlatform getPlatform() {
        return null;
      }

      @Override
      protected AppleSdk getSdk() {
        return sdk;
      }

      @Override
      protected Set<ArchitectureValue> getArchitectures() {
        return archs;
      }

      @Override
      protected Map<String, Object> getAdditionalConfigurationSettings() {
        return Map.of();
      }

      @Override
      protected boolean areSdkAndArchitectureOverridden() {
        // Returns true, so the given SDK and architectures count as chosen by the caller.
        return true;
      }

      @Override
      protected boolean areArchitecturesOverridden() {
        return archs != null;
      }
    };
  }

  @Test
  void resolvesVariablesInheritanceAndConditionsThroughTheChain() {
    ReadAction.run(() -> {
      final BuildSettingsResolver sample = resolver("Sample", Set.of(ArchitectureValue.x86_64));
      // $(TARGET_NAME) from the target, a qualifier, a value from the project level
      assertEquals("Sample", sample.getBuildSetting("PRODUCT_NAME").getString());
      assertEquals("-DAPP=sample", sample.getBuildSetting("OTHER_FLAGS").getString());
      // $(inherited) reads the next level of the chain: target, then project
      assertEquals(List.of("TARGET=1", "DEBUG=1"), sample.getBuildSetting("GCC_PREPROCESSOR_DEFINITIONS").getStringList());
      // [arch=x86_64] applies to that architecture only, and inherits the plain value
      assertEquals("-DX64 -DBASE", sample.getBuildSetting("OTHER_CFLAGS").getString());
      // With arm64 the [arch=x86_64] line does not match, so only the plain value remains.
      assertEquals("-DBASE", resolver("Sample", Set.of(ArchitectureValue.arm64)).getBuildSetting("OTHER_CFLAGS").getString());
      // Xcode's own folders, one based on another
      assertEquals("\"" + XcodeBase.getInstance().getApplicationsSubFilePath(null) + "/Java Tools\"",
                   sample.getBuildSetting("SYSTEM_DEVELOPER_JAVA_TOOLS_DIR").getString());
      // [sdk=iphonesimulator*] applies to the simulator SDK of the Xcode tree only (mapped to the host's simulator archs)
      final AppleSdkManager sdks = AppleSdkManager.getInstance();
      assertTrue(resolver("Sample", sdks.findSdk("iphonesimulator18.5"), null).getBuildSetting("ARCHS").getStringList().contains("x86_64"));
      // With the device SDK the condition fails, and nothing else gives ARCHS a value, so the
      // string is null.
      assertNull(resolver("Sample", sdks.findSdk("iphoneos18.5"), null).getBuildSetting("ARCHS").getString());
      // a setting nobody declares
      assertNull(sample.getBuildSetting("NOT_DECLARED_ANYWHERE").getString());
    });
  }
}
