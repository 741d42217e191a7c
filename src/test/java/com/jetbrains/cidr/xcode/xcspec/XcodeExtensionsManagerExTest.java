/*
 * Writes a plug-in data file into the copied FakeXcode tree and checks what
 * XcodeExtensionsManagerEx reads from it. setUp builds the fixture first, which copies the tree
 * and points the Xcode base property at it. It then adds the Debug.ideplugin resources, so the
 * manager made in the test finds the file under Contents/PlugIns. tearDown closes the fixture,
 * clearing the property and the application.
 */
package com.jetbrains.cidr.xcode.xcspec;

import com.jetbrains.cidr.execution.appExtensions.ApplicationExtensionDebugMode;
import com.jetbrains.cidr.execution.simulatorSupport.HostApplicationInfo;
import com.jetbrains.cidr.xcode.model.XcodeTestProjects;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Xcode plug-in registry reading an .xcplugindata of the fake Xcode tree: sentinel host apps and the
 * app-extension debug information by platform family.
 */
class XcodeExtensionsManagerExTest {
  @TempDir Path dir;
  XcodeTestProjects fixture;

  @BeforeEach
  void setUp() throws Exception {
    // The fixture must come first: it creates the FakeXcode folder that the plug-in folder is made
    // inside.
    fixture = new XcodeTestProjects(dir);
    final Path resources = dir.resolve("FakeXcode/Xcode.app/Contents/PlugIns/Debug.ideplugin/Contents/Resources");
    Files.createDirectories(resources);
    // One extension is of the sentinel-host point for family ios and has one entry without a
    // bundle identifier. The other maps the widget extension point for family iOS to a debug mode
    // and two actions, one of them only for the springboard host.
    Files.writeString(resources.resolve("Debug.xcplugindata"), """
      <?xml version="1.0" encoding="UTF-8"?>
      <plist version="1.0"><dict><key>plug-in</key><dict><key>extensions</key><dict>
        <key>sentinel</key><dict>
          <key>point</key><string>Xcode.IDEKit.ExtensionSentinelHostApplications</string>
          <key>id</key><string>ios.sentinel</string>
          <key>platformFamily</key><string>ios</string>
          <key>entry</key><array>
            <dict><key>bundleIdentifier</key><string>com.apple.springboard</string><key>name</key><string>Home Screen</string></dict>
            <dict><key>name</key><string>no bundle id, dropped</string></dict>
          </array>
        </dict>
        <key>widgets</key><dict>
          <key>point</key><string>Xcode.IDEKit.ExtensionPointIdentifierToBundleIdentifier</string>
          <key>platformFamily</key><string>iOS</string>
          <key>entry</key><array>
            <dict><key>extensionPoint</key><string>com.apple.widget</string><key>debugMode</key><string>Default</string>
              <key>action</key><string>showWidgets</string></dict>
            <dict><key>extensionPoint</key><string>com.apple.widget</string><key>bundleIdentifier</key><string>com.apple.springboard</string>
              <key>action</key><string>openHomeScreen</string></dict>
          </array>
        </dict>
      </dict></dict></dict></plist>
      """);
  }

  @AfterEach
  void tearDown() {
    fixture.close();
  }

  @Test
  void readsSentinelHostAppsAndExtensionDebugInfo() {
    final XcodeExtensionsManagerEx manager = new XcodeExtensionsManagerEx();

    final List<HostApplicationInfo> hosts = manager.getSentinelHostAppsInfoList("ios");
    // Only the entry that has a bundle identifier is listed.
    assertEquals(List.of("com.apple.springboard"), hosts.stream().map(HostApplicationInfo::getBundleId).toList());
    assertEquals("Home Screen", hosts.get(0).getDisplayName());
    // A family with no sentinel extension gives an empty list, not null.
    assertTrue(manager.getSentinelHostAppsInfoList("watchos").isEmpty());

    // The family is written iOS in the file but asked for as ios, so it is matched without regard
    // to case.
    assertEquals(ApplicationExtensionDebugMode.DEFAULT, manager.getDebugMode("ios", "com.apple.widget"));
    // the host's own action wins; any other host gets the action given without a bundle identifier
    assertEquals("openHomeScreen", manager.getPostLaunchActionId("ios", "com.apple.widget", "com.apple.springboard"));
    assertEquals("showWidgets", manager.getPostLaunchActionId("ios", "com.apple.widget", "com.example.app"));
    // An extension point with no entries gives null, whatever the host.
    assertNull(manager.getPostLaunchActionId("ios", "com.apple.keyboard", "com.example.app"));
  }
}
