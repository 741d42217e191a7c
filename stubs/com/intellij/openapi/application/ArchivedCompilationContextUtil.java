// Stand-in for the host platform's ArchivedCompilationContextUtil: this host never runs from archived compiled classes.
package com.intellij.openapi.application;

public final class ArchivedCompilationContextUtil {
  public static String getArchivedCompiledClassesLocation() {
    return null;
  }
}
