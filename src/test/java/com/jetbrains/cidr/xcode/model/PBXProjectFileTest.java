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

  private VirtualFile file(String relative) {
    return LocalFileSystem.getInstance().findFileByNioFile(root.resolve(relative));
  }

  @Test
  void loadsTextProjectAndQueriesIt() throws Exception {
    Files.writeString(root.resolve("Sample.xcodeproj").resolve(SystemProperties.getUserName() + ".pbxuser"),
                      "// !$*UTF8*$!\n{\n\tA50000000000000000000001 /* Sample */ = {\n\t\tactiveExec = 0;\n\t};\n}\n");
    final PBXProjectFile project = fixture.load(root, "Sample.xcodeproj");
    // the model is read in read actions, as the IDE does
    ReadAction.run(() -> checkSample(project));
  }

  private void checkSample(PBXProjectFile project) {

    assertEquals(List.of("Sample", "Tool"), ContainerUtil.map(project.getTargets(PBXTarget.class), PBXTarget::getName));
    final PBXTarget app = project.findTarget("Sample", PBXNativeTarget.class);
    final PBXTarget tool = project.findTarget("Tool", PBXNativeTarget.class);
    assertNotNull(app);
    assertEquals(List.of("Sources", "Frameworks"), ContainerUtil.map(app.getBuildPhases(), phase -> phase.getType().getName()));
    final PBXBuildPhase sources = app.getBuildPhases().get(0);
    assertEquals(List.of("main.swift", "AppDelegate.swift"),
                 ContainerUtil.map(sources.getFiles(), buildFile -> buildFile.getFileRef().getDisplayName()));
    assertSame(tool, ContainerUtil.getFirstItem(app.getDependencies()).resolveTarget());

    // references, their paths and the files they point at
    final VirtualFile main = file("Sources/main.swift");
    assertEquals(List.of("Sample", "Tool"), ContainerUtil.map(project.getTargetsFor(main, PBXTarget.class, false), PBXTarget::getName));
    assertEquals(2, project.getBuildFilesFor(main).size());
    final PBXGroup group = project.findGroupByName("Sources");
    assertEquals(file("Sources"), group.findFile());
    assertEquals(main, ContainerUtil.getFirstItem(project.findReferences(main)).findFile());

    // synchronized folder: its files go to the owning target less the exceptions
    assertEquals(List.of(app), project.getSynchronizedFileToTargetsMap().get(file("Synced/Feature.swift")));
    assertNull(project.getSynchronizedFileToTargetsMap().get(file("Synced/Excluded.swift")));

    // linked project and Swift package
    assertEquals(List.of(file("Lib/Lib.xcodeproj")), ContainerUtil.map(project.getDirectlyLinkedProjectFilesWithPaths(), p -> p.first));
    final XCRemoteSwiftPackageReference remote = ContainerUtil.getFirstItem(project.getRemoteSwiftPackageReferences());
    assertEquals("https://example.com/apple/swift-collections.git", remote.getRepositoryURL());
    assertEquals("Collections", ContainerUtil.getFirstItem(app.getSwiftPackageProductDependencies()).getProductName());

    // the .pbxuser extension of a target
    assertEquals("0", app.getUserExtension().getString("activeExec"));
  }
}
