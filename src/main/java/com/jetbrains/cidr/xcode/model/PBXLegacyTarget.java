package com.jetbrains.cidr.xcode.model;

/**
 * A target built by running an external build tool.
 */
public class PBXLegacyTarget extends PBXTarget {
  public PBXLegacyTarget(PBXProjectFile file) {
    super(file);
  }
}
