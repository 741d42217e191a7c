/*
 * Loads the sample project twice: once in its text form with a per-user .pbxuser beside it, and
 * once from an XML plist the test writes. It queries the resulting PBXProjectFile model inside
 * read actions. checkSample covers targets and their build phases, dependencies, file references
 * and groups, and a synchronized folder. It also covers a linked project, Swift package references
 * and a target's user extension. file() turns a path under the sample root into the VirtualFile
 * the queries are compared against.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SystemProperties;
import com.intellij.util.containers.ContainerUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PBXProjectFileTest {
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

  /**
   * Gives null when nothing exists at the path, so a missing sample file shows up as a failed
   * equality.
   */
  private VirtualFile file(String relative) {
    return LocalFileSystem.getInstance().findFileByNioFile(root.resolve(relative));
  }

  @Test
  void loadsTextProjectAndQueriesIt() throws Exception {
    // The .pbxuser is named after the current user, as the checks below expect it to be read. Its
    // one entry is keyed by the Sample target's object ID and sets activeExec to 0.
    Files.writeString(root.resolve("Sample.xcodeproj").resolve(SystemProperties.getUserName() + ".pbxuser"),
                      "// !$*UTF8*$!\n{\n\tA50000000000000000000001 /* Sample */ = {\n\t\tactiveExec = 0;\n\t};\n}\n");
    final PBXProjectFile project = fixture.load(root, "Sample.xcodeproj");
    // the model is read in read actions, as the IDE does
    ReadAction.run(() -> checkSample(project));
  }

  private void checkSample(PBXProjectFile project) {

    // The targets come back in this order, and the order is checked.
    assertEquals(List.of("Sample", "Tool"), ContainerUtil.map(project.getTargets(PBXTarget.class), PBXTarget::getName));
    final PBXTarget app = project.findTarget("Sample", PBXNativeTarget.class);
    final PBXTarget tool = project.findTarget("Tool", PBXNativeTarget.class);
    assertNotNull(app);
    // Phase types are compared by name, in the order the target lists its phases.
    assertEquals(List.of("Sources", "Frameworks"), ContainerUtil.map(app.getBuildPhases(), phase -> phase.getType().getName()));
    final PBXBuildPhase sources = app.getBuildPhases().get(0);
    // Build files are listed in the phase's order and named by their references' display names.
    assertEquals(List.of("main.swift", "AppDelegate.swift"),
                 ContainerUtil.map(sources.getFiles(), buildFile -> buildFile.getFileRef().getDisplayName()));
    // Sample's first dependency resolves to the very Tool target object found above.
    assertSame(tool, ContainerUtil.getFirstItem(app.getDependencies()).resolveTarget());

    // references, their paths and the files they point at
    final VirtualFile main = file("Sources/main.swift");
    // main.swift is built by both targets, so both are returned.
    assertEquals(List.of("Sample", "Tool"), ContainerUtil.map(project.getTargetsFor(main, PBXTarget.class, false), PBXTarget::getName));
    // There is one build file for each target that compiles main.swift.
    assertEquals(2, project.getBuildFilesFor(main).size());
    final PBXGroup group = project.findGroupByName("Sources");
    // The group's path resolves against the project root to the Sources folder.
    assertEquals(file("Sources"), group.findFile());
    assertEquals(main, ContainerUtil.getFirstItem(project.findReferences(main)).findFile());

    // synchronized folder: its files go to the owning target less the exceptions
    assertEquals(List.of(app), project.getSynchronizedFileToTargetsMap().get(file("Synced/Feature.swift")));
    // Lookup is by VirtualFile, and an excluded file has no entry at all, not an empty list.
    assertNull(project.getSynchronizedFileToTargetsMap().get(file("Synced/Excluded.swift")));

    // linked project and Swift package
    assertEquals(List.of(file("Lib/Lib.xcodeproj")), ContainerUtil.map(project.getDirectlyLinkedProjectFilesWithPaths(), p -> p.first));
    final XCRemoteSwiftPackageReference remote = ContainerUtil.getFirstItem(project.getRemoteSwiftPackageReferences());
    assertEquals("https://example.com/apple/swift-collections.git", remote.getRepositoryURL());
    // Sample depends on the Collections product of the package.
    assertEquals("Collections", ContainerUtil.getFirstItem(app.getSwiftPackageProductDependencies()).getProductName());

    // the .pbxuser extension of a target
    assertEquals("0", app.getUserExtension().getString("activeExec"));
  }

  @Test
  void loadsXmlProject() throws Exception {
    // A second project folder in the same root, so the relative Sources path points at the same
    // main.swift as the text project.
    final Path xml = Files.createDirectories(root.resolve("Xml.xcodeproj"));
    // A minimal XML project. PBXProject B1 has main group B2 (Sources) holding reference B3
    // (main.swift). Target B4's sources phase B5 lists build file B7 for B3, and the empty
    // configuration list B6 is shared by the project and the target.
    Files.writeString(xml.resolve(PBXProjectFile.PROJECT_FILE), """
      <?xml version="1.0" encoding="UTF-8"?>
      <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
      <plist version="1.0">
      <dict>
        <key>archiveVersion</key><string>1</string>
        <key>objectVersion</key><string>46</string>
        <key>objects</key>
        <dict>
          <key>B1</key><dict><key>isa</key><string>PBXProject</string><key>mainGroup</key><string>B2</string>
            <key>buildConfigurationList</key><string>B6</string><key>targets</key><array><string>B4</string></array></dict>
          <key>B2</key><dict><key>isa</key><string>PBXGroup</string><key>children</key><array><string>B3</string></array>
            <key>path</key><string>Sources</string><key>sourceTree</key><string>&lt;group&gt;</string></dict>
          <key>B3</key><dict><key>isa</key><string>PBXFileReference</string><key>path</key><string>main.swift</string>
            <key>sourceTree</key><string>&lt;group&gt;</string></dict>
          <key>B4</key><dict><key>isa</key><string>PBXNativeTarget</string><key>name</key><string>XmlApp</string>
            <key>buildConfigurationList</key><string>B6</string><key>buildPhases</key><array><string>B5</string></array></dict>
          <key>B5</key><dict><key>isa</key><string>PBXSourcesBuildPhase</string><key>files</key><array><string>B7</string></array></dict>
          <key>B6</key><dict><key>isa</key><string>XCConfigurationList</string><key>buildConfigurations</key><array/></dict>
          <key>B7</key><dict><key>isa</key><string>PBXBuildFile</string><key>fileRef</key><string>B3</string></dict>
        </dict>
        <key>rootObject</key><string>B1</string>
      </dict>
      </plist>
      """.strip());
    // The loader accepts the XML plist form under the same project file name as the text form.
    final PBXProjectFile project = fixture.load(root, "Xml.xcodeproj");
    ReadAction.run(() -> {
      final PBXTarget target = ContainerUtil.getFirstItem(project.getTargets(PBXTarget.class));
      assertEquals("XmlApp", target.getName());
      final PBXBuildFile buildFile = target.getBuildPhases().get(0).getFiles().get(0);
      // The build file's reference resolves through its group's path to Sources/main.swift under
      // the root.
      assertEquals(file("Sources/main.swift"), buildFile.getFileRef().findFile());
    });
  }
}
