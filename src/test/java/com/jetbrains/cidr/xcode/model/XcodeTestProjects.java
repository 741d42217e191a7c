/*
 * Builds the environment the Xcode model tests run in. The constructor copies the FakeXcode
 * resource tree into the given folder and points the Xcode base property at its Developer folder.
 * It then registers the Xcode, SDK and extension services on a new application and makes a project
 * under the same folder. The static copy helpers reproduce a resource folder on disk, and load
 * reads a project.pbxproj into a PBXProjectFile bound to that project. close undoes the
 * constructor's global changes, so each instance should be closed before another is made.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.apple.sdk.AppleSdkManagerBase;
import com.jetbrains.cidr.xcode.XcodeBase;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;
import com.jetbrains.cidr.xcode.xcspec.XcodeExtensionsManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Test fixture: an application and a project of the host stand-in, and the sample Xcode project
 * copied into a folder of the test's own.
 */
public final class XcodeTestProjects implements AutoCloseable {
  public final Disposable disposable = Disposer.newDisposable();
  public final Project project;

  public XcodeTestProjects(Path dir) throws IOException, URISyntaxException {
    final Path xcode = copy("../FakeXcode", dir.resolve("FakeXcode"));
    // The system property is global to the JVM; close clears it, so a test that skips close leaves
    // it naming a folder that no longer exists.
    System.setProperty(XcodeBase.XCODE_BASE_PROPERTY, xcode.resolve("Xcode.app/Contents/Developer").toString());
    final ApplicationImpl application = new ApplicationImpl(true);
    application.registerService(XcodeBase.class.getName(), XcodeBase.class.getName());
    // The SDK manager is looked up by its base class but served by the subclass, so code asking
    // for AppleSdkManagerBase gets an AppleSdkManager.
    application.registerService(AppleSdkManagerBase.class.getName(), AppleSdkManager.class.getName());
    application.registerService(XcodeExtensionsManager.class.getName(), XcodeExtensionsManager.class.getName());
    // Tying the application to the disposable lets close end this registration by disposing it.
    ApplicationManager.setApplication(application, disposable);
    // The project path only names a file under the folder; nothing here creates Sample.sln.
    project = new ProjectImpl(dir.resolve("Sample.sln"));
  }

  public static Path copySample(Path target) throws IOException, URISyntaxException {
    return copy("Sample", target);
  }

  public static Path copy(String resource, Path target) throws IOException, URISyntaxException {
    // The resource name is relative to this class's package, so "../FakeXcode" names a folder
    // beside it; a missing resource makes getResource return null and this line fail, and Path.of
    // accepts only a resource that is a plain directory, not one inside a jar.
    final Path source = Path.of(XcodeTestProjects.class.getResource(resource).toURI());
    // Files.walk yields each directory before its contents, so createDirectories has run for a
    // parent before any file in it is copied.
    try (Stream<Path> files = Files.walk(source)) {
      files.forEach(file -> {
        try {
          // Relativizing turns source/Sources/a.swift into Sources/a.swift; resolving its string
          // form rather than the Path lets the target lie on another file system than the source.
          final Path copy = target.resolve(source.relativize(file).toString());
          // Files.copy without options throws if the target file already exists, so copying twice
          // into the same folder fails.
          if (Files.isDirectory(file)) Files.createDirectories(copy);
          else Files.copy(file, copy);
        }
        catch (IOException e) {
          // The forEach lambda may not throw checked exceptions, so an IO failure leaves the walk
          // wrapped as UncheckedIOException.
          throw new UncheckedIOException(e);
        }
      });
    }
    return target;
  }

  /**
   * The root and the project.pbxproj inside the named .xcodeproj folder are looked up separately;
   * the returned file has already been loaded with a fresh ProjectFilesChanges.
   */
  public PBXProjectFile load(Path root, String xcodeproj) throws IOException {
    final VirtualFile rootFile = LocalFileSystem.getInstance().findFileByNioFile(root);
    final VirtualFile pbxproj = LocalFileSystem.getInstance().findFileByNioFile(root.resolve(xcodeproj).resolve(PBXProjectFile.PROJECT_FILE));
    final PBXProjectFile file = new PBXProjectFile(project, rootFile, pbxproj);
    file.load(new ProjectFilesChanges());
    return file;
  }

  @Override
  public void close() {
    Disposer.dispose(disposable);
    System.clearProperty(XcodeBase.XCODE_BASE_PROPERTY);
  }
}
