package com.jetbrains.cidr.xcode.model;

/**
 * A target that only builds the targets it depends on.
 */
public class PBXAggregateTarget extends PBXTarget {
  public PBXAggregateTarget(PBXProjectFile file) {
    super(file);
  }
}
