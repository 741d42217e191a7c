package com.jetbrains.cidr.xcode.frameworks;

import com.intellij.util.containers.ContainerUtil;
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
    assertEquals(List.of("iphoneos", "iphonesimulator"), ContainerUtil.map(manager.getPlatforms(), ApplePlatform::getName));
    assertEquals(List.of("iphoneos18.5", "iphonesimulator18.5"), ContainerUtil.map(manager.getSdks(), AppleSdk::getName));

    // the simulator SDK's settings are a binary plist
    final AppleSdk simulator = manager.findSdk("iphonesimulator18.5");
    assertSame(manager.findPlatformByName("iphonesimulator"), simulator.getPlatform());
    assertTrue(simulator.isIOSSimulator());
    assertEquals("Simulator - iOS 18.5", simulator.getDisplayName());
    assertFalse(manager.findSdk("iphoneos18.5").isIOSSimulator());
  }

  @Test
  void fileTypesComeFromTheBundledList() {
    final AppleFileTypeManager fileTypes = AppleFileTypeManager.getInstance();
    assertEquals("sourcecode.swift", fileTypes.findFileTypeByFilename("main.swift").getId());
    final AppleFileType project = fileTypes.findFileTypeByExtension("xcodeproj");
    assertTrue(project.isProjectWrapper());
  }
}
