/*
 * Runs the example program in a separate Java process against a copied Xcode folder and sample
 * project, then checks its printed output and the project file it saves. The child gets this JVM's
 * class path and a .java source path, so the single-file source launcher compiles and runs it
 * relative to the working directory.
 */
package com.jetbrains.cidr.xcode.model;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The README's example of the Xcode toolkit, run as a user runs it on an Xcode folder and a project made here.
 */
class XcodeToolkitExampleTest {
  @TempDir Path dir;

  @Test
  void listsTheSdksPrintsTheTargetsSettingAddsAFileAndReadsThePlists() throws Exception {
    final Path xcode = XcodeTestProjects.copy("../FakeXcode", dir.resolve("FakeXcode"));
    final Path root = XcodeTestProjects.copySample(dir.resolve("Sample"));
    // The new source file is written into the copied sample before the run, so the file the
    // example adds already exists on disk.
    final Path extra = Files.writeString(root.resolve("Sources/Extra.swift"), "let extra = 1\n");
    // Arguments in order: the Xcode.app folder, the .xcodeproj, the build setting whose value is
    // printed per target, the file to add and the target to add it to.
    final Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                                               "-cp", System.getProperty("java.class.path"), "example/xcode/XcodeToolkitExample.java",
                                               xcode.resolve("Xcode.app").toString(), root.resolve("Sample.xcodeproj").toString(), "PRODUCT_NAME",
                                               extra.toString(), "Tool")
      .redirectErrorStream(true).start();
    // With stderr merged into stdout there is a single pipe, and reading it to the end before
    // waitFor keeps the child from blocking on a full buffer.
    final String out = new String(process.getInputStream().readAllBytes());
    assertEquals(0, process.waitFor(), out);
    assertTrue(out.contains("SDK iphoneos18.5: ") && out.contains("SDK iphonesimulator18.5: Simulator - iOS 18.5"), out);
    assertTrue(out.contains("  Sample (Release): Sample\n") && out.contains("  Tool (Release): Tool\n"), out);
    assertTrue(out.contains("Added Extra.swift to Tool, saved; its files: ") && out.contains("Extra.swift\n"), out);
    // Reading the project file itself shows the save reached the disk, not only the example's own
    // report.
    assertTrue(Files.readString(root.resolve("Sample.xcodeproj/project.pbxproj")).contains("Extra.swift"));
    assertTrue(out.contains("read back: {Sample=Sample, Tool=Tool}"), out);
    assertTrue(out.contains("iphonesimulator18.5 SDKSettings.plist (binary): CanonicalName=iphonesimulator18.5")
               && out.contains("iphoneos18.5 SDKSettings.plist (XML): CanonicalName=iphoneos18.5"), out);
  }
}
