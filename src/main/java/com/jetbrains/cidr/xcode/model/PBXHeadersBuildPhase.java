/*
 * Build phase tagged HEADERS; all of its behavior comes from PBXBuildPhase.
 */
package com.jetbrains.cidr.xcode.model;

public class PBXHeadersBuildPhase extends PBXBuildPhase {
  public PBXHeadersBuildPhase(PBXProjectFile file) {
    super(file, PBXBuildPhase.Type.HEADERS);
  }
}
