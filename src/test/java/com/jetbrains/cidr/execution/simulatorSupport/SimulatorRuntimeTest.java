/*
 * Checks that SimulatorRuntime.read parses a runtime bundle copied from the fake Xcode tree into
 * the test's temp folder, and that it fails when the bundle's profile plist is absent. Each test
 * makes its own copy through runtime(), so a file deleted in one test never affects another.
 */
package com.jetbrains.cidr.execution.simulatorSupport;

import com.jetbrains.cidr.xcode.model.XcodeTestProjects;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SimulatorRuntimeTest {
  @TempDir Path dir;

  /**
   * Copies the fake Xcode tree into the temp folder and returns the iOS runtime bundle inside its
   * iPhoneOS platform. Working on the copy is what lets a test delete files from it.
   */
  private File runtime() throws Exception {
    final Path xcode = XcodeTestProjects.copy("../FakeXcode", dir.resolve("FakeXcode"));
    return xcode.resolve("Xcode.app/Contents/Developer/Platforms/iPhoneOS.platform/Library/Developer/CoreSimulator/Profiles/Runtimes/iOS.simruntime").toFile();
  }

  @Test
  void readsRuntimeBundle() throws Exception {
    final SimulatorRuntime runtime = SimulatorRuntime.read(runtime());
    assertEquals("com.apple.CoreSimulator.SimRuntime.iOS-18-5", runtime.getID());
    assertEquals("18.5", runtime.getVersion());
    assertEquals("14.0.0", runtime.getMinHostVersion());
    // The bundle declares no maximum host version, so the getter gives null.
    assertNull(runtime.getMaxHostVersion());
    assertEquals("22F77", runtime.getBuildVersion());
    assertEquals(List.of(1, 2), runtime.getSupportedDeviceFamilies());
  }

  @Test
  void runtimeWithoutProfileFailsToRead() throws Exception {
    final File runtime = runtime();
    Files.delete(runtime.toPath().resolve("Contents/Resources/profile.plist"));
    // The missing profile surfaces as the NIO NoSuchFileException itself, not wrapped in another
    // exception type.
    assertThrows(NoSuchFileException.class, () -> SimulatorRuntime.read(runtime));
  }
}
