package com.intellij.openapi.graph.geom;

/**
 * An axis-parallel rectangle.
 */
public interface YRectangle {
}
