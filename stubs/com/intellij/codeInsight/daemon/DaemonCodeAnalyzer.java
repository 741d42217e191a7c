// Stand-in for the host platform's DaemonCodeAnalyzer: the project's highlighting daemon (DaemonCodeAnalyzerEx).
package com.intellij.codeInsight.daemon;

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public abstract class DaemonCodeAnalyzer {
  public static DaemonCodeAnalyzer getInstance(Project project) {
    return DaemonCodeAnalyzerEx.getInstanceEx(project);
  }

  public abstract void restart(PsiFile file, Object reason);
}
