/*
 * Build phase tagged SOURCES; all of its behavior comes from PBXBuildPhase.
 */
package com.jetbrains.cidr.xcode.model;

public class PBXSourcesBuildPhase extends PBXBuildPhase {
  public PBXSourcesBuildPhase(PBXProjectFile file) {
    super(file, PBXBuildPhase.Type.SOURCES);
  }
}
