package com.jetbrains.cidr.execution;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.jetbrains.cidr.xcode.Xcode;
import com.jetbrains.cidr.xcode.XcodeBase;
import com.jetbrains.cidr.xcode.XcodeSettings;
import com.jetbrains.cidr.xcode.XcodeSettingsBase;
import com.jetbrains.cidr.xcode.model.XcodeTestProjects;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The device framework's start: it needs the chosen Xcode, then the native device framework in the
 * IDE's bin folder (none on this machine), and reports which one is missing.
 */
class JBDeviceFrameworkTest {
  @TempDir Path dir;
  XcodeTestProjects fixture;

  @BeforeAll
  static void onMac() {
    // devices are looked for only on macOS; this JVM runs this test class alone
    System.setProperty("os.name", "Mac OS X");
  }

  @BeforeEach
  void setUp() throws Exception {
    fixture = new XcodeTestProjects(dir);
    final ApplicationImpl application = (ApplicationImpl)ApplicationManager.getApplication();
    application.registerService(XcodeSettingsBase.class.getName(), XcodeSettings.class.getName());
    application.registerService(Xcode.class.getName(), Xcode.class.getName());
    application.registerService(JBDeviceFramework.class.getName(), JBDeviceFramework.class.getName());
  }

  @AfterEach
  void tearDown() {
    fixture.close();
  }

  @Test
  void withXcodeButNoNativeFrameworkReportsTheLoadError() {
    assertTrue(Xcode.getInstance().isInstalled());
    assertEquals(JBDeviceFrameworkError.JB_DEVICE_FRAMEWORK_LOAD_ERROR, JBDeviceFramework.getInstance().getError());
  }

  @Test
  void withoutXcodeReportsXcodeNotFound() {
    System.setProperty(XcodeBase.XCODE_BASE_PROPERTY, dir.resolve("NoXcode.app/Contents/Developer").toString());
    assertEquals(JBDeviceFrameworkError.XCODE_NOT_FOUND, JBDeviceFramework.getInstance().getError());
  }
}
