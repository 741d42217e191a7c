/*
 * Edits a copy of the sample project through PBXProjectFileManipulator and checks the result in
 * memory and after saving and reloading. editAndSave adds a file, a group, a legacy target and a
 * shell script phase. It then renames and removes files, sets a build setting, and locks and
 * saves. The first test reloads the saved text and expects the reloaded model's buildFileText to
 * equal it. Edits go through onEventThread, which runs an action inside invokeAndWait and rethrows
 * its exception on the calling thread; later queries run in read actions.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSetting;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsResolver;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class PBXProjectFileManipulatorTest {
  @TempDir Path dir;
  XcodeTestProjects fixture;
  Path root;

  @BeforeEach
  void setUp() throws Exception {
    fixture = new XcodeTestProjects(dir);
    root = XcodeTestProjects.copySample(dir.resolve("Sample"));
  }

  @AfterEach
  void tearDown() {
    fixture.close();
  }

  @Test
  void editsSaveAndReadBackTheSame() throws Exception {
    final PBXProjectFile project = fixture.load(root, "Sample.xcodeproj");
    // edits run on the event thread, as in the IDE
    onEventThread(() -> editAndSave(project));

    // SWIFT_VERSION = 6.0; is the saved text form of the setting that editAndSave sets.
    final String saved = Files.readString(root.resolve("Sample.xcodeproj/project.pbxproj"));
    assertTrue(saved.contains("SWIFT_VERSION = 6.0;"), saved);

    final PBXProjectFile reloaded = fixture.load(root, "Sample.xcodeproj");
    // Writing back the model loaded from the saved file gives identical text, so parsing and
    // printing agree on it.
    assertEquals(saved, reloaded.buildFileText());
    ReadAction.run(() -> {
      // The legacy target added by editAndSave comes after the two original targets.
      assertEquals(List.of("Sample", "Tool", "Make"), ContainerUtil.map(reloaded.getTargets(PBXTarget.class), PBXTarget::getName));
      assertEquals(List.of("Sources", "ShellScript"),
                   ContainerUtil.map(reloaded.findTarget("Tool", PBXTarget.class).getBuildPhases(), p -> p.getType().getName()));
      assertNotNull(reloaded.findGroupByName("Resources"));
      assertEquals("/usr/bin/make", reloaded.findTarget("Make", PBXLegacyTarget.class).getString("buildToolPath"));
      // the file's encoding, saved as its NSStringEncoding number, reads back as the charset
      assertEquals(StandardCharsets.ISO_8859_1,
                   ContainerUtil.getFirstItem(reloaded.findReferences(root.resolve("Sources/Extra.swift"))).getSuitableCharset());
    });
  }

  @Test
  void aTargetWhoseFrameworksHoldAPackageProductIsRemoved() throws Exception {
    final PBXProjectFile project = fixture.load(root, "Sample.xcodeproj");
    onEventThread(() -> {
      // the build files are looked up before, as the IDE does
      project.getBuildFilesFor(ContainerUtil.getFirstItem(project.findReferences(root.resolve("Sources/main.swift"))));
      project.getManipulator().removeTarget(project.findTarget("Sample", PBXTarget.class));
    });
    // Reaching this line means removeTarget did not throw, since onEventThread would have
    // rethrown; only Tool is left.
    ReadAction.run(() -> assertEquals(List.of("Tool"), ContainerUtil.map(project.getTargets(PBXTarget.class), PBXTarget::getName)));
  }

  /** Runs [action] on the event thread and throws what it threw. */
  private static void onEventThread(ThrowableRunnable<Exception> action) throws Exception {
    // A one-element array, because the lambda can only write through an effectively final
    // variable. It carries the exception out of the event-thread runnable.
    final Exception[] failure = new Exception[1];
    // invokeAndWait blocks until the runnable finishes, so the array is filled before it is read
    // below.
    ApplicationManager.getApplication().invokeAndWait(() -> {
      try {
        action.run();
      }
      catch (Exception e) {
        failure[0] = e;
      }
    });
    // Rethrows the caught exception on the test thread, so the test fails with it.
    if (failure[0] != null) throw failure[0];
  }

  private void editAndSave(PBXProjectFile project) throws Exception {
    final PBXProjectFileManipulator manipulator = project.getManipulator();
    final PBXTarget app = project.findTarget("Sample", PBXTarget.class);
    final PBXTarget tool = project.findTarget("Tool", PBXTarget.class);
    final PBXGroup sources = project.findGroupByName("Sources");

    // a file, a group, a target and a build phase
    final Path extra = Files.writeString(root.resolve("Sources/Extra.swift"), "let extra = 1\n");
    // Adds the new file to the Sources group and to Sample's sources phase; the reference is taken
    // from the returned object.
    final PBXReference extraRef = manipulator.addFile(extra.toString(), new PBXTarget[]{app}, sources, false, null, PBXBuildPhase.Type.SOURCES, true).getReference();
    // the file's encoding changed after the reference resolved to it
    extraRef.findFile().setCharset(StandardCharsets.ISO_8859_1);
    // updateEncodings reads each given path's current charset again and writes it into the
    // reference's fileEncoding.
    manipulator.updateEncodings(List.of(extra.toString()));
    // The charset is stored as its NSStringEncoding number, 5 for ISO-8859-1.
    assertEquals("5", extraRef.getString("fileEncoding"));
    // Adds a group named Resources with path Resources under the group source tree; the reload
    // finds it by name.
    manipulator.addGroup("<group>", "Resources", "Resources");
    // A legacy target named Make that runs /usr/bin/make with the arguments all; the reload checks
    // its buildToolPath.
    manipulator.addLegacyTarget("Make", "/usr/bin/make", "all");
    // Gives Tool a new shell script phase, with its script passed through the settings map.
    manipulator.addBuildPhase(PBXBuildPhase.Type.SHELL_SCRIPT, Map.of("shellScript", "echo built"), tool);

    // rename a file moved on disk, remove another, set a build setting
    final Path oldDelegate = root.resolve("Sources/AppDelegate.swift");
    final Path newDelegate = root.resolve("Sources/Delegate.swift");
    // The file is moved on disk first, and its reference is then looked up by the old path, which
    // it still holds until rename updates it.
    Files.move(oldDelegate, newDelegate);
    final PBXReference delegate = ContainerUtil.getFirstItem(project.findReferences(oldDelegate));
    manipulator.rename(delegate, oldDelegate.toString(), newDelegate.toString(), "Delegate.swift");
    // Removing main.swift by path drops its build files from both targets, which is why Tool's
    // sources phase ends up empty.
    manipulator.remove(root.resolve("Sources/main.swift").toString());
    final XCBuildConfiguration debug = project.getProjectObject().findBuildConfiguration("Debug");
    // The setting is tied to the project's own settings provider, and its unresolved text is set
    // rather than a resolved value.
    final BuildSetting version = new BuildSetting("SWIFT_VERSION", (BuildSettingsResolver)project.getBuildSettingsProvider(), null);
    version.setUnresolvedString("6.0");
    // Written into the project-level Debug configuration, not into a target's.
    manipulator.setBuildSetting(debug, version);

    // Sample's sources keep the renamed delegate and gain Extra.swift, and main.swift is gone.
    assertEquals(List.of("Delegate.swift", "Extra.swift"),
                 ContainerUtil.map(app.getBuildPhases().get(0).getFiles(), f -> f.getFileRef().getDisplayName()));
    assertTrue(tool.getBuildPhases().get(0).getFiles().isEmpty());
    // Looking up the new file's path gives back the same reference object that addFile created.
    assertSame(extraRef, ContainerUtil.getFirstItem(project.findReferences(extra)));

    project.lock();
    project.save();
  }
}
