// Stand-in for the host platform's DumbAware: a marker for what may run while indexes are being built.
package com.intellij.openapi.project;

public interface DumbAware {
}
