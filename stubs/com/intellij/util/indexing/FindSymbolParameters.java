// Stand-in for the host platform's FindSymbolParameters: what a go-to popup asks its contributors for.
package com.intellij.util.indexing;

import com.intellij.openapi.project.Project;

public final class FindSymbolParameters {
  private final Project project;
  private final String completePattern;
  private final boolean searchInLibraries;

  public FindSymbolParameters(Project project, String completePattern, boolean searchInLibraries) {
    this.project = project;
    this.completePattern = completePattern;
    this.searchInLibraries = searchInLibraries;
  }

  public Project getProject() { return project; }

  public String getCompletePattern() { return completePattern; }

  public boolean isSearchInLibraries() { return searchInLibraries; }
}
