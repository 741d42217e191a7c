package com.intellij.openapi.graph.layout;

/**
 * A place a label may take.
 */
public interface LabelCandidate {
}
