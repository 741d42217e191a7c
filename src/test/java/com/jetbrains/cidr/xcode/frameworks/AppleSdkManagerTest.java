/*
 * Checks what AppleSdkManager and AppleFileTypeManager read from the fake Xcode tree that
 * XcodeTestProjects sets up in the temp folder. It covers the platforms and SDKs, and the default
 * domain's build systems with their setting specs and localized descriptions. It also covers the
 * iphoneos domain's architectures, product types and Swift compiler, and the bundled file types.
 * Each test fetches the managers through getInstance while its own fixture is open.
 */
package com.jetbrains.cidr.xcode.frameworks;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.AppleBuildSystem;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.AppleCompiler;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.EnumBuildSettingSpecification;
import com.jetbrains.cidr.xcode.model.XcodeTestProjects;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AppleSdkManagerTest {
  @TempDir Path dir;
  XcodeTestProjects fixture;

  @BeforeEach
  void setUp() throws Exception {
    fixture = new XcodeTestProjects(dir);
  }

  @AfterEach
  void tearDown() {
    fixture.close();
  }

  @Test
  void readsPlatformsAndSdksOfTheXcodeTree() {
    final AppleSdkManager manager = AppleSdkManager.getInstance();
    // The lists are compared in order, so the order the manager returns is checked as well as the
    // members.
    assertEquals(List.of("iphoneos", "iphonesimulator"), ContainerUtil.map(manager.getPlatforms(), ApplePlatform::getName));
    // Each SDK name is its platform name followed by the version 18.5.
    assertEquals(List.of("iphoneos18.5", "iphonesimulator18.5"), ContainerUtil.map(manager.getSdks(), AppleSdk::getName));

    // the simulator SDK's settings are a binary plist
    final AppleSdk simulator = manager.findSdk("iphonesimulator18.5");
    // assertSame: the SDK points at the very platform object the manager holds, not an equal copy.
    assertSame(manager.findPlatformByName("iphonesimulator"), simulator.getPlatform());
    assertTrue(simulator.isIOSSimulator());
    assertEquals("Simulator - iOS 18.5", simulator.getDisplayName());
    // The device SDK has the same version, so isIOSSimulator is what tells the two 18.5 SDKs
    // apart.
    assertFalse(manager.findSdk("iphoneos18.5").isIOSSimulator());
  }

  @Test
  void specsOfTheXcodePlugInGiveBuildSystemsCompilersArchitecturesAndProductTypes() {
    final AppleSdkManager manager = AppleSdkManager.getInstance();
    // build systems of the default domain: the native one inherits and overrides the core one
    final AppleBuildSystem nativeSystem = manager.findBuildSystem(AppleBuildSystem.Type.NATIVE);
    assertEquals("YES", nativeSystem.getDeclaredBuildSettingValues().getString("FAKE_STRIP"));
    assertEquals("none", nativeSystem.getDeclaredBuildSettingValues().getString("FAKE_OPTIMIZATION"));
    // The enum setting's spec lists none and speed, and the declared value none is one of them.
    assertEquals(List.of("none", "speed"), ((EnumBuildSettingSpecification)nativeSystem.getSpecification("FAKE_OPTIMIZATION")).getValues());
    // descriptions from the core system's .strings file
    assertEquals("Optimization Level", nativeSystem.getDescription("FAKE_OPTIMIZATION").getDisplayName());
    // Value descriptions are keyed by the enum value, so speed maps to the display name Fastest.
    assertEquals("Fastest", nativeSystem.getDescription("FAKE_OPTIMIZATION").getValueSpecs().get("speed").getDisplayName());
    // Category descriptions are looked up by category name and come back as a plain string.
    assertEquals("Speed settings", nativeSystem.getCategoryDescription("Speed"));

    // the iphoneos domain's spec file: architectures by sort number, product types of this platform only
    final ApplePlatform platform = manager.findPlatformByName("iphoneos");
    // The order of the list is checked, not just its members.
    assertEquals(List.of("armv7", "arm64"), ContainerUtil.map(platform.getArchitectures(), AppleArchitecture::getId));
    assertEquals(List.of("com.apple.product-type.application"), ContainerUtil.map(platform.getProductTypes(), AppleProductType::getId));
    final AppleProductType application = platform.findProductType("com.apple.product-type.application");
    // The product type's default package type resolves to an object whose name is Application
    // Wrapper.
    assertEquals("Application Wrapper", application.getDefaultPackageType().getName());
    assertEquals("app", application.getDeclaredBuildSettingValues().getString("FAKE_PRODUCT_KIND"));

    // the compiler for Swift sources; its descriptions file is a plist holding a non-string entry too
    final AppleFileType swift = AppleFileTypeManager.getInstance().findFileTypeByFilename("main.swift");
    // getFirstItem gives null on an empty result, so the next line would fail with a
    // NullPointerException if no compiler matched.
    final AppleCompiler compiler = ContainerUtil.getFirstItem(platform.findCompilersForFileType(swift, "iphoneos"));
    assertEquals("com.apple.xcode.tools.swift.compiler", compiler.getId());
    assertEquals("wmo", compiler.getDeclaredBuildSettingValues().getString("FAKE_SWIFT_MODE"));
    // The description is still found despite the non-string entry in the same file.
    assertEquals("Compilation Mode", compiler.getDescription("FAKE_SWIFT_MODE").getDisplayName());
  }

  @Test
  void fileTypesComeFromTheBundledList() {
    final AppleFileTypeManager fileTypes = AppleFileTypeManager.getInstance();
    // A full file name resolves as well as the bare extension used below.
    assertEquals("sourcecode.swift", fileTypes.findFileTypeByFilename("main.swift").getId());
    final AppleFileType project = fileTypes.findFileTypeByExtension("xcodeproj");
    // An .xcodeproj is a folder on disk, and its file type marks it as a project wrapper.
    assertTrue(project.isProjectWrapper());
  }
}
