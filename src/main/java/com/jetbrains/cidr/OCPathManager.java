package com.jetbrains.cidr;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.PathManager;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Folders the Xcode toolkit uses: the IDE's bin folder with the native helpers (taken from the
 * sources layout through {@link OCPathManagerCustomization} when running from sources), the
 * system's /Library and the user's ~/Library.
 */
public class OCPathManager extends OCCorePathManager {
  @NonNls private static final String SYSTEM_LIBRARY = "/Library";

  @NotNull
  public static File getBinFile(@NonNls @NotNull String relativePath) {
    if (PluginManagerCore.isRunningFromSources()) {
      List<OCPathManagerCustomization> customizations = OCPathManagerCustomization.EP_NAME.getExtensionList();
      if (!customizations.isEmpty()) {
        return customizations.get(0).getBinFileFromSources(relativePath);
      }
    }
    return new File(PathManager.getBinPath(), relativePath);
  }

  @NotNull
  public static File getLibrarySubFile(@NonNls @NotNull String relativePath) {
    return new File(SYSTEM_LIBRARY, relativePath);
  }
}
