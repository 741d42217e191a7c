// Stand-in for the host platform's TextConsoleBuilderFactory: builders of text consoles for a project.
package com.intellij.execution.filters;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextConsoleBuilderFactory {
  private static final TextConsoleBuilderFactory ourInstance = new TextConsoleBuilderFactory();

  /**
   * A single static instance is returned here, while the platform gets this factory as an
   * application service.
   */
  public static TextConsoleBuilderFactory getInstance() {
    return ourInstance;
  }

  public TextConsoleBuilder createBuilder(Project project) {
    return new TextConsoleBuilder(project);
  }

  public static class TextConsoleBuilder {
    private final Project myProject;
    private final List<Filter> myFilters = new ArrayList<>();

    TextConsoleBuilder(Project project) {
      myProject = project;
    }

    public TextConsoleBuilder filters(Filter[] filters) {
      myFilters.addAll(Arrays.asList(filters));
      return this;
    }

    public ConsoleViewImpl getConsole() {
      return new ConsoleViewImpl(myProject, myFilters);
    }
  }
}
