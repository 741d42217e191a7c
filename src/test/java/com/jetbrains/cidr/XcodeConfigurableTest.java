/*
 * Builds the Xcode settings page with three application services registered, over a test Xcode
 * fixture in a temporary folder. After reset(), the page must show the selected installation in
 * its combo box and report no change. Ticking the first checkbox marks the page modified, and
 * apply() stores the download flag under AUTOMATICALLY_DOWNLOAD_KEY and clears the modified state.
 * Controls are found with a recursive walk of the Swing tree.
 */
package com.jetbrains.cidr;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.ui.ComboboxWithBrowseButton;
import com.intellij.ui.components.JBCheckBox;
import com.jetbrains.cidr.xcode.Xcode;
import com.jetbrains.cidr.xcode.XcodeDiscoverer;
import com.jetbrains.cidr.xcode.XcodeInstallation;
import com.jetbrains.cidr.xcode.XcodeSettings;
import com.jetbrains.cidr.xcode.XcodeSettingsBase;
import com.jetbrains.cidr.xcode.model.XcodeTestProjects;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JComboBox;
import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Xcode settings page: shows the chosen installation and keeps the automatic cache download switch.
 */
class XcodeConfigurableTest {
  /**
   * JUnit creates a fresh folder per test; the fixture and the installation path both live under
   * it.
   */
  @TempDir Path dir;
  XcodeTestProjects fixture;

  @BeforeAll
  static void onSupportedMac() {
    System.setProperty("os.name", "Mac OS X");
    System.setProperty("os.version", "15.6");
  }

  @BeforeEach
  void setUp() throws Exception {
    // Created per test and closed in tearDown().
    fixture = new XcodeTestProjects(dir);
    final ApplicationImpl application = (ApplicationImpl)ApplicationManager.getApplication();
    // Registers XcodeSettings as the implementation behind XcodeSettingsBase, so getInstance()
    // calls resolve in this application.
    application.registerService(XcodeSettingsBase.class.getName(), XcodeSettings.class.getName());
    application.registerService(Xcode.class.getName(), Xcode.class.getName());
    application.registerService(XcodeDiscoverer.class.getName(), XcodeDiscoverer.class.getName());
  }

  @AfterEach
  void tearDown() {
    fixture.close();
  }

  @Test
  void showsTheChosenXcodeAndAppliesTheDownloadSwitch() {
    final XcodeInstallation installed = new XcodeInstallation(dir.resolve("FakeXcode/Xcode.app/Contents/Developer").toFile());
    // The selection is set before the page exists, so reset() reads it into the combo box.
    XcodeSettings.getInstance().setSelectedXcodeBasePath(installed.getBasePath());
    final XcodeConfigurable page = new XcodeConfigurable();
    final Component component = page.createComponent();
    // reset() loads the stored settings into the controls; without it, the combo would not yet
    // show the selection.
    page.reset();

    final JComboBox<?> combo = find(component, ComboboxWithBrowseButton.class).get(0).getComboBox();
    assertEquals(installed, combo.getSelectedItem());
    assertFalse(page.isModified());

    final JBCheckBox download = find(component, JBCheckBox.class).get(0);
    download.setSelected(true);
    // The page is compared against stored settings, so one untouched-to-ticked change is enough to
    // mark it modified.
    assertTrue(page.isModified());
    page.apply();
    assertTrue(PropertiesComponent.getInstance().isTrueValue(XcodeConfigurable.AUTOMATICALLY_DOWNLOAD_KEY));
    assertFalse(page.isModified());
  }

  /**
   * Depth-first search in pre-order: the root comes before its children, and the root itself is
   * included when it matches. A component that is not a Container contributes at most itself.
   */
  private static <T> List<T> find(Component root, Class<T> type) {
    final List<T> result = new ArrayList<>();
    if (type.isInstance(root)) result.add(type.cast(root));
    if (root instanceof Container) {
      for (Component child : ((Container)root).getComponents()) result.addAll(find(child, type));
    }
    return result;
  }
}
