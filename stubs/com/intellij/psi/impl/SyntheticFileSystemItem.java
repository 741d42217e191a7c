// Stand-in for the host platform's SyntheticFileSystemItem: a file-system PSI item with no file of
// its own.
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.PsiElementProcessor;

/**
 * Keeps its project and reports itself as a directory, while subclasses supply its parent,
 * visiting and child traversal.
 */
public abstract class SyntheticFileSystemItem implements PsiFileSystemItem {
  private final Project myProject;

  protected SyntheticFileSystemItem(Project project) {
    myProject = project;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  public PsiManager getManager() {
    return PsiManager.getInstance(myProject);
  }

  @Override
  public boolean isDirectory() {
    return true;
  }

  @Override
  public abstract PsiFileSystemItem getParent();

  public abstract void accept(PsiElementVisitor visitor);

  public abstract void acceptChildren(PsiElementVisitor visitor);

  public abstract boolean processChildren(PsiElementProcessor<? super PsiFileSystemItem> processor);

  public boolean canNavigateToSource() {
    return false;
  }
}
