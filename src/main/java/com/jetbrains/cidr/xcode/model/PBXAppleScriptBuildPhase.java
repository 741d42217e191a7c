/*
 * Build phase tagged APPLE_SCRIPT; all of its behavior comes from PBXBuildPhase.
 */
package com.jetbrains.cidr.xcode.model;

public class PBXAppleScriptBuildPhase extends PBXBuildPhase {
  public PBXAppleScriptBuildPhase(PBXProjectFile file) {
    super(file, PBXBuildPhase.Type.APPLE_SCRIPT);
  }
}
