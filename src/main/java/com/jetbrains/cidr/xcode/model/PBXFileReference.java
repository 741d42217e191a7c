/*
 * Represents a file entry in the project tree; its own behaviour is dispatching visitors to
 * visitFile.
 */
package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

public class PBXFileReference extends PBXReference {
  public PBXFileReference(PBXProjectFile file) {
    super(file);
  }

  @Override
  public boolean accept(@NotNull final PbxObjectVisitor visitor) {
    return visitor.visitFile(this);
  }
}
