/*
 * Points at a project object by PbxId and owning file and resolves it only when asked; two
 * references are equal when both the id and the file are equal.
 */
package com.jetbrains.cidr.xcode.pbxproj;

import com.jetbrains.cidr.xcode.model.PBXObject;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.plist.Plist;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectReference {
  private final PbxId id;
  private final PBXProjectFile file;

  public ObjectReference(@NotNull PbxId id, @NotNull PBXProjectFile file) {
    this.id = id;
    this.file = file;

    if (id == PbxId.NONE) {
      throw new RuntimeException("object is not yet initialized");
    }
  }

  @NotNull
  public PbxId getId() {
    return id;
  }

  @NotNull
  public PBXProjectFile getFile() {
    return file;
  }

  /**
   * Looks the id up in the file on every call, so the result reflects the file's current objects,
   * and passes it through Plist.checked for PBXObject.
   */
  @Nullable
  public PBXObject resolveObject() {
    return Plist.checked(null, file.findById(id), PBXObject.class);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ObjectReference)) return false;
    ObjectReference other = (ObjectReference)o;
    return id.equals(other.id) && file.equals(other.file);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, file);
  }
}
