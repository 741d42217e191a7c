package com.intellij.openapi.graph.geom;

/**
 * A sequence of points.
 */
public interface YPointPath {
}
