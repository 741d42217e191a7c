/*
 * Reference proxy that reuses every PBXReference behavior and dispatches visitors to
 * visitReferenceProxy instead.
 */
package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

public class PBXReferenceProxy extends PBXReference {
  public PBXReferenceProxy(final PBXProjectFile file) {
    super(file);
  }

  @Override
  public boolean accept(@NotNull final PbxObjectVisitor visitor) {

    return visitor.visitReferenceProxy(this);
  }
}
