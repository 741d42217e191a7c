/*
 * Drives the Xcode toolkit outside an IDE. It sets up an application holding the Xcode, SDK and
 * extension services, plus a project holding a tracker service, then works on one .xcodeproj.
 * Reads of the loaded model run inside read actions. The edit and save run through invokeAndWait,
 * and any exception is carried back to the main thread and rethrown. Build-setting values gathered
 * per target go into one Plist, which is written as XML and read back; each SDK's settings plist
 * is then read in whichever format it has. A missing Xcode, project file, target or file ends the
 * run through fail with status 1.
 */
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.apple.sdk.AppleSdkManagerBase;
import com.jetbrains.cidr.xcode.XcodeBase;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;
import com.jetbrains.cidr.xcode.model.PBXBuildPhase;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.ProjectFilesChanges;
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration;
import com.jetbrains.cidr.xcode.model.XCCoreBuildSettings;
import com.jetbrains.cidr.xcode.model.XcodeProjectTrackers;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;
import com.jetbrains.cidr.xcode.plist.XMLPlistDriver;
import com.jetbrains.cidr.xcode.xcspec.XcodeExtensionsManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The Xcode toolkit as a library: given an Xcode folder (Xcode.app) and an .xcodeproj, lists the SDKs, loads the
 * project, prints each target's value of a build setting, adds a file to a target and saves, writes the values
 * to an XML plist beside the project and reads it back, and reads the SDKs' settings plists (binary or XML).
 *
 *   java -cp target/classes:$(cat target/classpath.txt) example/xcode/XcodeToolkitExample.java XCODE_APP PROJECT.xcodeproj SETTING FILE [TARGET]
 */
public class XcodeToolkitExample {
  public static void main(String[] args) throws Exception {
    if (args.length < 4) {
      System.err.println("Usage: XcodeToolkitExample XCODE_APP PROJECT.xcodeproj SETTING FILE_TO_ADD [TARGET]");
      System.exit(2);
    }
    // Paths are made absolute so that fileToAdd.getParent() below is not null for a bare name such
    // as Foo.swift.
    final Path xcodeApp = Path.of(args[0]).toAbsolutePath();
    final Path xcodeproj = Path.of(args[1]).toAbsolutePath();
    final String setting = args[2];
    final Path fileToAdd = Path.of(args[3]).toAbsolutePath();

    // the services the toolkit asks the application for; the Xcode is the one given
    System.setProperty(XcodeBase.XCODE_BASE_PROPERTY, xcodeApp.resolve("Contents/Developer").toString());
    final ApplicationImpl application = new ApplicationImpl(true);
    application.registerService(XcodeBase.class.getName(), XcodeBase.class.getName());
    application.registerService(AppleSdkManagerBase.class.getName(), AppleSdkManager.class.getName());
    application.registerService(XcodeExtensionsManager.class.getName(), XcodeExtensionsManager.class.getName());
    ApplicationManager.setApplication(application, Disposer.newDisposable());
    final ProjectImpl project = new ProjectImpl(xcodeproj);
    project.registerService(XcodeProjectTrackers.class.getName(), XcodeProjectTrackers.class.getName());

    if (!XcodeBase.getInstance().isInstalled()) fail("No Xcode at " + xcodeApp);
    System.out.println("Xcode " + XcodeBase.getInstance().getVersion() + " at " + xcodeApp);
    for (AppleSdk sdk : AppleSdkManager.getInstance().getSdks()) {
      System.out.println("SDK " + sdk.getName() + ": " + sdk.getDisplayName());
    }

    final VirtualFile pbxproj = LocalFileSystem.getInstance().findFileByNioFile(xcodeproj.resolve(PBXProjectFile.PROJECT_FILE));
    if (pbxproj == null) fail("No " + PBXProjectFile.PROJECT_FILE + " in " + xcodeproj);
    // The project root is two levels above the project file: for
    // /work/App.xcodeproj/project.pbxproj it is /work.
    final PBXProjectFile file = new PBXProjectFile(project, pbxproj.getParent().getParent(), pbxproj);
    file.load(new ProjectFilesChanges());

    final Plist values = new Plist();
    ReadAction.run(() -> {
      System.out.println("Project " + file.getName() + ", " + setting + " of each target:");
      for (PBXTarget target : file.getTargets(PBXTarget.class)) {
        final XCBuildConfiguration config = target.getBuildConfigurationList().getDefaultConfiguration();
        // A target without a default configuration prints null and, like a setting with no string
        // value, adds nothing to values.
        final String value = config == null ? null : XCCoreBuildSettings.getRawCoreBuildSettings(config).getBuildSetting(setting).getString();
        System.out.println("  " + target.getName() + " (" + (config == null ? "no configuration" : config.getName()) + "): " + value);
        if (value != null) values.setAttribute(target.getName(), value);
      }
    });

    // The fifth argument picks a target by name; without it the first target is used, and null
    // means the project has none.
    final PBXTarget target = ReadAction.compute(() -> args.length > 4 ? file.findTarget(args[4], PBXTarget.class) : file.getTargets(PBXTarget.class).stream().findFirst().orElse(null));
    if (target == null) fail(args.length > 4 ? "No target " + args[4] : "The project has no target");
    if (!Files.isRegularFile(fileToAdd)) fail("No file " + fileToAdd);
    // The Runnable cannot throw checked exceptions, so the first failure is stored here and
    // rethrown once invokeAndWait returns.
    final Exception[] failure = new Exception[1];
    application.invokeAndWait(() -> {
      try {
        // Files go into the group whose path is the file's folder, falling back to the main group
        // when no such group exists.
        final PBXGroup folderGroup = file.findGroupByPath(fileToAdd.getParent().toString());
        final PBXGroup group = folderGroup != null ? folderGroup : file.getProjectObject().getMainGroup();
        file.getManipulator().addFile(fileToAdd.toString(), new PBXTarget[]{target}, group, false, null, PBXBuildPhase.Type.SOURCES, true);
        file.lock();
        file.save();
      }
      catch (Exception e) {
        failure[0] = e;
      }
    });
    if (failure[0] != null) throw failure[0];
    ReadAction.run(() -> System.out.println("Added " + fileToAdd.getFileName() + " to " + target.getName() + ", saved; its files: "
                                            + String.join(", ", target.getBuildPhases().stream().filter(p -> p.getType() == PBXBuildPhase.Type.SOURCES)
                                                .flatMap(p -> p.getFiles().stream()).map(f -> f.getFileRef().getDisplayName()).toList())));

    // Written beside the bundle, for example /work/PRODUCT_NAME.plist for /work/App.xcodeproj and
    // setting PRODUCT_NAME.
    final File written = xcodeproj.resolveSibling(setting + ".plist").toFile();
    new XMLPlistDriver().write(values, written);
    System.out.println("Wrote " + written + ", read back: " + PlistDriver.readAnyFormat(written));
    for (AppleSdk sdk : AppleSdkManager.getInstance().getSdks()) {
      final File settings = new File(sdk.getHomePath(), "SDKSettings.plist");
      // ISO-8859-1 maps every byte to one char, so a binary file decodes without error and its
      // bplist prefix can be tested.
      final boolean binary = Files.readString(settings.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("bplist");
      final Plist plist = PlistDriver.readAnyFormat(settings);
      System.out.println(sdk.getName() + " SDKSettings.plist (" + (binary ? "binary" : "XML") + "): CanonicalName=" + plist.getString("CanonicalName")
                         + ", Version=" + plist.getString("Version"));
    }
    System.exit(0);
  }

  /**
   * Never returns: exits with status 1, unlike the usage error's 2.
   */
  private static void fail(String message) {
    System.err.println(message);
    System.exit(1);
  }
}
