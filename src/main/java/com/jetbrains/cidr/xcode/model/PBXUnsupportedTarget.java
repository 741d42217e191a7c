package com.jetbrains.cidr.xcode.model;

/**
 * A target of a kind this model does not know; kept so it is written back unchanged.
 */
public class PBXUnsupportedTarget extends PBXTarget {
  public PBXUnsupportedTarget(PBXProjectFile file) {
    super(file);
  }
}
