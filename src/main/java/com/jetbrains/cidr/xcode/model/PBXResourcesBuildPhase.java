/*
 * Build phase tagged RESOURCES; all of its behavior comes from PBXBuildPhase.
 */
package com.jetbrains.cidr.xcode.model;

public class PBXResourcesBuildPhase extends PBXBuildPhase {
  public PBXResourcesBuildPhase(PBXProjectFile file) {
    super(file, PBXBuildPhase.Type.RESOURCES);
  }
}
