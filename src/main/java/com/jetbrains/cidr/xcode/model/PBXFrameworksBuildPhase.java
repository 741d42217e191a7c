/*
 * Build phase tagged FRAMEWORKS; all of its behavior comes from PBXBuildPhase.
 */
package com.jetbrains.cidr.xcode.model;

public class PBXFrameworksBuildPhase extends PBXBuildPhase {
  public PBXFrameworksBuildPhase(PBXProjectFile file) {
    super(file, PBXBuildPhase.Type.FRAMEWORKS);
  }
}
