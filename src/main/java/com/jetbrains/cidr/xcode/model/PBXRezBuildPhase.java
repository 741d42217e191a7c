/*
 * Build phase tagged REZ; all of its behavior comes from PBXBuildPhase.
 */
package com.jetbrains.cidr.xcode.model;

public class PBXRezBuildPhase extends PBXBuildPhase {
  public PBXRezBuildPhase(PBXProjectFile file) {
    super(file, PBXBuildPhase.Type.REZ);
  }
}
