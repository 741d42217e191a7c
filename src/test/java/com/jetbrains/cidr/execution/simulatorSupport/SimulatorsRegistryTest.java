/*
 * Exercises SimulatorsRegistry over a prepared home folder. setUp points user.home at the temp
 * folder, registers the Xcode settings and Xcode services, and writes one device plist under the
 * home's CoreSimulator Devices folder. writeIndex writes a downloadable index and points the index
 * setting at it, and the registry is then loaded blocking so its runtimes and configurations can
 * be checked at once. The device names runtime iOS-18-5, which stays only when the index maps the
 * SDK to that runtime's build; otherwise the runtime and its device are both dropped.
 */
package com.jetbrains.cidr.execution.simulatorSupport;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.jetbrains.cidr.xcode.Xcode;
import com.jetbrains.cidr.xcode.XcodeSettings;
import com.jetbrains.cidr.xcode.XcodeSettingsBase;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;
import com.jetbrains.cidr.xcode.model.XcodeTestProjects;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The simulators registry over the fake Xcode tree and a CoreSimulator Devices folder in the test's
 * home; the runtime filter reads its online index from a file the index setting points at.
 */
class SimulatorsRegistryTest {
  @TempDir Path dir;
  XcodeTestProjects fixture;

  @BeforeAll
  static void onMac() {
    // the toolkit looks for Xcode only on macOS; this JVM runs this test class alone
    System.setProperty("os.name", "Mac OS X");
  }

  @BeforeEach
  void setUp() throws Exception {
    // user.home is set before the registry is fetched, so the Devices folder below lies inside the
    // temp folder rather than the real home.
    System.setProperty("user.home", dir.resolve("home").toString());
    fixture = new XcodeTestProjects(dir);
    final ApplicationImpl application = (ApplicationImpl)ApplicationManager.getApplication();
    // Registers XcodeSettings as the implementation of XcodeSettingsBase, and Xcode as itself, on
    // the running test application.
    application.registerService(XcodeSettingsBase.class.getName(), XcodeSettings.class.getName());
    application.registerService(Xcode.class.getName(), Xcode.class.getName());
    // The folder name A1B2 equals the plist's UDID. The deviceType and runtime keys tie the device
    // to a device type and to the runtime bundle of the fake tree.
    final Path device = Files.createDirectories(dir.resolve("home/Library/Developer/CoreSimulator/Devices/A1B2"));
    Files.writeString(device.resolve("device.plist"), """
      <?xml version="1.0" encoding="UTF-8"?>
      <plist version="1.0"><dict>
        <key>UDID</key><string>A1B2</string>
        <key>name</key><string>My iPhone</string>
        <key>deviceType</key><string>com.apple.CoreSimulator.SimDeviceType.iPhone-16</string>
        <key>runtime</key><string>com.apple.CoreSimulator.SimRuntime.iOS-18-5</string>
      </dict></plist>""");
  }

  @AfterEach
  void tearDown() {
    fixture.close();
    // The property is JVM-wide, so it is cleared to keep one test's index location from reaching
    // the next test.
    System.clearProperty("cidr.simulators.index.url");
  }

  /**
   * Builds a one-entry sdkToSimulatorMappings index for the iphonesimulator18.5 SDK. Its
   * sdkIdentifier is iphoneos plus the SDK's full version, and its simulatorBuildUpdate is the
   * given build; for example, writeIndex("22F77") maps the SDK to the fake runtime's build.
   */
  private void writeIndex(String simulatorBuild) throws Exception {
    final AppleSdk sdk = AppleSdkManager.getInstance().findSdk("iphonesimulator18.5");
    // The sdkBuildUpdate key is written only when the SDK reports a build version; otherwise the
    // entry has no such key.
    final String sdkBuild = sdk.getBuildVersion() == null ? "" : "<key>sdkBuildUpdate</key><string>" + sdk.getBuildVersion() + "</string>";
    final Path index = dir.resolve("index2.dvtdownloadableindex");
    Files.writeString(index, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>sdkToSimulatorMappings</key><array><dict>" +
                             sdkBuild + "<key>sdkIdentifier</key><string>iphoneos" + sdk.getFullVersion() + "</string>" +
                             "<key>simulatorBuildUpdate</key><string>" + simulatorBuild + "</string></dict></array></dict></plist>");
    // The setting takes a URI, so the file is given by its file: URI.
    System.setProperty("cidr.simulators.index.url", index.toUri().toString());
  }

  @Test
  void readsDevicesAgainstDeviceTypesAndRuntimes() throws Exception {
    // 22F77 is the build version of the fake runtime bundle, so this mapping keeps the runtime.
    writeIndex("22F77");
    final SimulatorsRegistry registry = SimulatorsRegistry.getInstanceAndWaitLoadedBlocking();
    assertEquals(List.of("com.apple.CoreSimulator.SimRuntime.iOS-18-5"), registry.getRuntimes().stream().map(SimulatorRuntime::getID).toList());
    // The one configuration is the device from setUp, joined with its device type and runtime.
    final Xcode6SimulatorConfiguration simulator = (Xcode6SimulatorConfiguration)registry.getConfigurations().get(0);
    assertEquals("My iPhone", simulator.getName());
    assertEquals("iPhone17,3", simulator.getDeviceType().getModelIdentifier());
    assertEquals("18.5", simulator.getVersion());
    // Family 1 is among the runtime's supported device families [1, 2], so the result is true;
    // family 3 is not, so the next check gives false.
    assertTrue(SimulatorsRegistryExtKt.hasSupportedSimulators(registry, 1));
    assertFalse(SimulatorsRegistryExtKt.hasSupportedSimulators(registry, 3));
  }

  @Test
  void indexWithoutTheRuntimeBuildDropsTheRuntimeAndItsDevices() throws Exception {
    // No runtime has build 99Z99, so the filter drops the runtime, and with it the only device.
    writeIndex("99Z99");
    final SimulatorsRegistry registry = SimulatorsRegistry.getInstanceAndWaitLoadedBlocking();
    assertTrue(registry.getRuntimes().isEmpty());
    assertTrue(registry.getConfigurations().isEmpty());
  }
}
