/*
 * Checks the troubleshooting text that XcodeTroubleInfoCollector builds for a project made by
 * XcodeTestProjects in a temp directory. The os.name property is set once for the class, before
 * any test runs. The settings and Xcode services are registered on the running application before
 * collectInfo is called. The result must name the same version, 16.4, for both the app and its
 * tool, and give the app path under the temp directory.
 */
package com.jetbrains.rider.macos;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.jetbrains.cidr.xcode.Xcode;
import com.jetbrains.cidr.xcode.XcodeSettings;
import com.jetbrains.cidr.xcode.XcodeSettingsBase;
import com.jetbrains.cidr.xcode.model.XcodeTestProjects;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The troubleshooting report names the chosen Xcode (the fake one of the test tree).
 */
class XcodeTroubleInfoCollectorTest {
  /**
   * JUnit gives each test a new temp directory, and the expected app path is built from it.
   */
  @TempDir Path dir;

  @BeforeAll
  static void onMac() {
    // Xcode is chosen only on macOS; this JVM runs this test class alone
    System.setProperty("os.name", "Mac OS X");
  }

  @Test
  void reportsTheChosenXcode() throws Exception {
    try (XcodeTestProjects fixture = new XcodeTestProjects(dir)) {
      final ApplicationImpl application = (ApplicationImpl)ApplicationManager.getApplication();
      // The application is cast to ApplicationImpl to register services by class name;
      // XcodeSettings is registered under the XcodeSettingsBase name.
      application.registerService(XcodeSettingsBase.class.getName(), XcodeSettings.class.getName());
      application.registerService(Xcode.class.getName(), Xcode.class.getName());

      final String info = new XcodeTroubleInfoCollector().collectInfo(fixture.project);
      // The match is exact: three lines, each ending in a newline, including the last.
      assertEquals("XCode-select version: 16.4\nXCode-select tool version: 16.4\nXCode-select app path: " +
                   dir.resolve("FakeXcode/Xcode.app") + "\n", info);
    }
  }
}
