/*
 * A composite group in the project file that dispatches visitors to their version-group callback.
 */
package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

public class XCVersionGroup extends PBXCompositeGroup {
  public XCVersionGroup(PBXProjectFile file) {
    super(file);
  }

  @Override
  public boolean accept(@NotNull PbxObjectVisitor visitor) {
    return visitor.visitVersionGroup(this);
  }
}
