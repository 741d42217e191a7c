/*
 * Tests XcodeSettings.updateState, which takes the installations found on disk and returns a
 * Result with the chosen installation, its messages and a notification. Each test first saves a
 * base path with setSelectedXcodeBasePath. It then calls updateState with a list that includes the
 * FakeXcode installation, and checks both the Result and what the settings now hold. In one test,
 * following a message's link on the notification changes the saved path and expires the
 * notification.
 */
package com.jetbrains.cidr.xcode;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.jetbrains.cidr.xcode.model.XcodeTestProjects;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Choosing Xcode among installations found on disk: the saved choice, the notification explaining
 * the choice and its switch link.
 */
class XcodeSettingsTest {
  @TempDir Path dir;
  XcodeTestProjects fixture;
  /**
   * The FakeXcode installation under the temp folder. Its Info.plist carries version 16.4, which
   * the expected messages quote.
   */
  XcodeInstallation installed;

  @BeforeAll
  static void onSupportedMac() {
    // the toolkit chooses Xcode only on macOS, and gates on its version; this JVM runs this test class alone
    System.setProperty("os.name", "Mac OS X");
    System.setProperty("os.version", "15.6");
  }

  @BeforeEach
  void setUp() throws Exception {
    fixture = new XcodeTestProjects(dir);
    final ApplicationImpl application = (ApplicationImpl)ApplicationManager.getApplication();
    application.registerService(XcodeSettingsBase.class.getName(), XcodeSettings.class.getName());
    installed = new XcodeInstallation(dir.resolve("FakeXcode/Xcode.app/Contents/Developer").toFile());
  }

  @AfterEach
  void tearDown() {
    fixture.close();
  }

  @Test
  void vanishedChoiceSwitchesToTheInstalledXcode() {
    final XcodeSettings settings = XcodeSettings.getInstance();
    final String gone = dir.resolve("Gone.app/Contents/Developer").toString();
    // Nothing exists at this path, so the installation built from it below is the vanished one.
    settings.setSelectedXcodeBasePath(gone);

    final Result result = settings.updateState(List.of(new XcodeInstallation(new File(gone)), installed));

    assertEquals(installed, result.getSelectedInstallation());
    assertEquals(installed.getBasePath(), settings.getSelectedXcodeBasePath());
    // The detected paths list the installed Xcode first and the vanished one second, the reverse
    // of the order passed in.
    assertEquals(List.of(installed.getBasePath(), gone), settings.getDetectedXcodePaths());
    final Notification notification = result.getNotification();
    assertNotNull(notification);
    assertEquals(NotificationType.INFORMATION, notification.getType());
    // The content is passed as the assertion message, so a failed check prints it.
    assertTrue(notification.getContent().contains("switching to Xcode 16.4"), notification.getContent());
  }

  @Test
  void newInstallationIsOfferedWithALinkThatSwitchesToIt() throws Exception {
    // A second copy of FakeXcode under Beta gives another installation at a different base path.
    final XcodeInstallation beta = new XcodeInstallation(
      XcodeTestProjects.copy("../FakeXcode", dir.resolve("Beta")).resolve("Xcode.app/Contents/Developer").toFile());
    final XcodeSettings settings = XcodeSettings.getInstance();
    settings.setSelectedXcodeBasePath(installed.getBasePath());

    final Result result = settings.updateState(List.of(installed, beta));
    assertEquals(installed, result.getSelectedInstallation());
    // The link name is the index, as a string, of the first message that has an action. followLink
    // is called with that name.
    final int link = result.getMessages().indexOf(result.getMessages().stream().filter(m -> m.getAction() != null).findFirst().orElseThrow());
    result.getNotification().followLink(String.valueOf(link));

    assertEquals(beta.getBasePath(), settings.getSelectedXcodeBasePath());
    // Switching through the link also expires the notification that offered it.
    assertTrue(result.getNotification().isExpired());
  }

  @Test
  void tooOldXcodeIsKeptWithAWarningAndTheSupportedOneOffered() throws Exception {
    final Path old = XcodeTestProjects.copy("../FakeXcode", dir.resolve("Old")).resolve("Xcode.app/Contents");
    // Rewriting 16.4 to 15.0 in this copy's Info.plist turns it into an Xcode 15.0, which the test
    // expects to be reported as too old.
    Files.writeString(old.resolve("Info.plist"), Files.readString(old.resolve("Info.plist")).replace("16.4", "15.0"));
    final XcodeInstallation oldXcode = new XcodeInstallation(old.resolve("Developer").toFile());
    final XcodeSettings settings = XcodeSettings.getInstance();
    settings.setSelectedXcodeBasePath(oldXcode.getBasePath());

    final Result result = settings.updateState(List.of(oldXcode, installed));

    // The too-old choice stays selected rather than being replaced. The Result adds a warning,
    // plus a message with an action that offers the supported installation.
    assertEquals(oldXcode, result.getSelectedInstallation());
    final Message warning = result.getMessages().stream().filter(m -> m.getType() == NotificationType.WARNING).findFirst().orElseThrow();
    assertTrue(warning.getMessage().contains("This Xcode version is too old"), warning.getMessage());
    assertTrue(result.getMessages().stream().anyMatch(m -> m.getAction() != null));
  }
}
