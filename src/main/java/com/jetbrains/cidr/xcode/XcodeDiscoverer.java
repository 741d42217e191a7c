/*
 * Finds the Xcode installations on this machine and returns those that pass `isInstalled()`. It
 * starts with the one from `XcodeUtil.getXcodeSelect()`, then scans `/Applications`, then scans
 * the selected installation's parent folder for bundles named like `xcode*.app`. A canonical-file
 * map shared through `addInstallation` drops repeats while the list keeps first-seen order. If
 * nothing valid is found, a single default `/Applications/Xcode.app/Contents/Developer`
 * installation is returned anyway.
 */
package com.jetbrains.cidr.xcode;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.FileCollectionFactory;
import com.jetbrains.cidr.XcodeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service
public final class XcodeDiscoverer {
  public static XcodeDiscoverer getInstance() {
    return ApplicationManager.getApplication().getService(XcodeDiscoverer.class);
  }

  @NotNull
  public List<XcodeInstallation> discoverXcodeInstallations() {
    // Keyed by canonical path, so two spellings of the same Developer folder map to one
    // installation.
    Map<File, XcodeInstallation> files = FileCollectionFactory.createCanonicalFileMap();
    List<XcodeInstallation> installations = new SmartList<>();

    // Added first so the selected Xcode heads the result list; the returned value is reused below
    // to find its parent folder.
    XcodeInstallation xcodeSelectInstallation = addInstallation(XcodeUtil.getXcodeSelect(), installations, files);

    for (File apps : getXcodesAt("/Applications")) {
      addInstallation(getXcodeAppBaseFile(apps), installations, files);
    }

    if (xcodeSelectInstallation != null) {
      // For example, `/opt/tools/Xcode-beta.app/Contents/Developer` gives the app
      // `/opt/tools/Xcode-beta.app`, whose parent `/opt/tools` is scanned.
      String basePath = xcodeSelectInstallation.getApplicationFile().getParent();
      // Skips a second scan of `/Applications`, which was already covered above.
      if (!FileUtil.pathsEqual(basePath, "/Applications")) {
        for (File apps : getXcodesAt(basePath)) {
          addInstallation(getXcodeAppBaseFile(apps), installations, files);
        }
      }
    }

    List<XcodeInstallation> validInstallations = new ArrayList<>(installations.size());
    for (XcodeInstallation installation : installations) {
      if (installation.isInstalled()) {
        XCLog.LOG.info("Xcode found in '" + installation + "'");
        validInstallations.add(installation);
      }
    }
    if (validInstallations.isEmpty()) {
      // This fallback is not checked with `isInstalled()`; it only guarantees that callers never
      // get an empty list.
      return Collections.singletonList(new XcodeInstallation(new File("/Applications/Xcode.app/Contents/Developer")));
    }
    return Collections.unmodifiableList(validInstallations);
  }

  @NotNull
  public File getXcodeAppBaseFile(@NotNull File appPath) {
    // The leading slash still resolves under `appPath`, so `/Applications/Xcode.app` becomes
    // `/Applications/Xcode.app/Contents/Developer`.
    return new File(appPath, "/Contents/Developer");
  }

  @NotNull
  private static List<File> getXcodesAt(@NonNls String directory) {
    // Matches the whole name case-insensitively: `Xcode.app` and `xcode-beta.app` match,
    // `MyXcode.app` does not.
    Pattern pattern = Pattern.compile("xcode.*\\.app", Pattern.CASE_INSENSITIVE);
    File[] paths = new File(directory).listFiles((file, name) -> pattern.matcher(name).matches());
    // `listFiles` yields null when the directory is missing or cannot be read; that case becomes
    // an empty list.
    return paths == null ? Collections.emptyList() : Arrays.asList(paths);
  }

  @Contract("null,_,_-> null; !null,_,_-> !null")
  private static XcodeInstallation addInstallation(@Nullable File xcodeBase,
                                                   List<XcodeInstallation> installations,
                                                   Map<File, XcodeInstallation> files) {
    // A null base yields null, so the caller can tell there was no selected Xcode.
    if (xcodeBase == null) {
      return null;
    }
    XcodeInstallation installation = files.get(xcodeBase);
    if (installation == null) {
      installation = new XcodeInstallation(xcodeBase);
      installations.add(installation);
      files.put(xcodeBase, installation);
    }
    return installation;
  }
}
