/*
 * Declares a container's base, per-user and shared data directories, with a helper that derives
 * both data directories from the container directory's path.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SystemProperties;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public interface XCContainer {
  @NotNull
  public File getContainerBaseDir();
  @NotNull
  public File getUserDataDir();
  @NotNull
  public File getSharedDataDir();
  
  public final class Helper {
    @NotNull
    public static File getUserDataDir(@NotNull VirtualFile containerDir) {
      // Per-user data goes under xcuserdata in a folder named after the current OS user, so each
      // user gets a separate directory.
      return new File(containerDir.getPath(), "xcuserdata/" + SystemProperties.getUserName() + ".xcuserdatad");
    }
  
    @NotNull
    public static File getSharedDataDir(@NotNull VirtualFile containerDir) {
      return new File(containerDir.getPath(), "xcshareddata");
    }
  }
}
