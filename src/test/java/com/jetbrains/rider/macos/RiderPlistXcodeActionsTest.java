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

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The plist editor's Xcode actions: the file of plist key descriptions is looked for in the chosen Xcode's
 * plug-ins (the fake Xcode of the test tree).
 */
class RiderPlistXcodeActionsTest {
  @TempDir Path dir;

  @BeforeAll
  static void onMac() {
    // Xcode is chosen only on macOS; this JVM runs this test class alone
    System.setProperty("os.name", "Mac OS X");
  }

  @Test
  void findsThePlistKeyDescriptionsOfTheChosenXcode() throws Exception {
    try (XcodeTestProjects fixture = new XcodeTestProjects(dir)) {
      final ApplicationImpl application = (ApplicationImpl)ApplicationManager.getApplication();
      application.registerService(XcodeSettingsBase.class.getName(), XcodeSettings.class.getName());
      application.registerService(Xcode.class.getName(), Xcode.class.getName());
      final RiderPlistXcodeActions actions = new RiderPlistXcodeActions();
      assertTrue(actions.isOpenFileInXcodeAvailable());
      assertNull(actions.getXcodeSchemeOfSchemesFile());

      final Path file = dir.resolve("FakeXcode/Xcode.app/Contents/PlugIns/DVTCorePlistStructDefs.dvtplugin/Contents/Resources/DVTCorePlistStructDefs.xcplugindata");
      Files.createDirectories(file.getParent());
      Files.writeString(file, "<plist version=\"1.0\"><dict/></plist>");
      final File found = actions.getXcodeSchemeOfSchemesFile();
      assertEquals(file.toFile().getCanonicalFile(), found.getCanonicalFile());
    }
  }
}
