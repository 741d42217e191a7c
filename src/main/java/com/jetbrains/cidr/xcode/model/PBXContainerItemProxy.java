/*
 * Models a proxy that names a container item by global id inside a "containerPortal". resolve
 * looks the id up in this project file when the portal is the project object itself. When the
 * portal is a file reference, it looks the id up in the other project found through the workspace.
 * The display name comes from "remoteInfo".
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.xcode.pbxproj.PbxId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PBXContainerItemProxy extends PBXContainerItem {
  public PBXContainerItemProxy(PBXProjectFile file) {
    super(file);
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return getNotNullAttribute("remoteInfo", String.class);
  }

  @NotNull
  public PbxId getGlobalId() {
    // The attribute may hold a raw id string, which is parsed directly, or a reference that
    // resolves to an object whose own id is returned.
    final Object reference = getNotNullAttribute("remoteGlobalIDString", null);
    if (reference instanceof String) {
      final PbxId id = PbxId.fromString((String)reference);
      return id;
    }
    else {
      return resolveNotNullAttribute("remoteGlobalIDString", PBXObject.class).getId();
    }
  }

  @Nullable
  public PBXObject getContainerPortal() {
    return resolveAttribute("containerPortal", PBXObject.class);
  }

  @Nullable
  public PBXContainerItem resolve() {
    final PBXObject container = getContainerPortal();
    // Identity comparison: only the very project object of this file counts as a local lookup.
    if (container == getFile().getProjectObject()) {
      return (PBXContainerItem)getFile().findById(getGlobalId());
    }
    if (container instanceof PBXFileReference) {
      final VirtualFile file = ((PBXFileReference)container).findFile();
      // Each step returns null as soon as the file, workspace or referenced project cannot be
      // found.
      if (file == null) return null;
      final CoreXcodeWorkspace project = CoreXcodeWorkspace.getInstance(getFile().getProject());
      if (project == null) return null;
      final PBXProjectFile pbxProjectFile = project.findProject(file);
      if (pbxProjectFile == null) return null;
      return (PBXContainerItem)pbxProjectFile.findById(getGlobalId());
    }
    return null;
  }
}
