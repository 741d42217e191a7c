// Stand-in for the host platform's ConsoleViewImpl: a text console whose printed lines go through its filters.
package com.intellij.execution.impl;

import com.intellij.execution.filters.Filter;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JTextArea;

public class ConsoleViewImpl implements Disposable {
  private final Project myProject;
  private final List<Filter> myFilters;
  private final List<Filter.Result> myResults = new ArrayList<>();
  private final StringBuilder myText = new StringBuilder();
  private JTextArea myComponent;
  private boolean myHeavyFilters;
  private boolean myDisposed;

  public ConsoleViewImpl(Project project, List<Filter> filters) {
    myProject = project;
    myFilters = filters;
  }

  public void allowHeavyFilters() {
    myHeavyFilters = true;
  }

  public boolean isHeavyFiltersAllowed() {
    return myHeavyFilters;
  }

  /** The console's text area, made on first use. */
  public JComponent getComponent() {
    if (myComponent == null) {
      myComponent = new JTextArea(myText.toString());
      myComponent.setEditable(false);
    }
    return myComponent;
  }

  /** Adds [text]; each completed line is passed to the filters and what they find is kept. */
  public void print(String text) {
    if (myDisposed) return;
    int lineStart = myText.lastIndexOf("\n") + 1;
    myText.append(text);
    if (myComponent != null) myComponent.append(text);
    int end;
    while ((end = myText.indexOf("\n", lineStart)) >= 0) {
      String line = myText.substring(lineStart, end + 1);
      for (Filter filter : myFilters) {
        Filter.Result result = filter.applyFilter(line, end + 1);
        if (result != null) myResults.add(result);
      }
      lineStart = end + 1;
    }
  }

  public String getText() {
    return myText.toString();
  }

  public List<Filter.Result> getFilterResults() {
    return myResults;
  }

  public boolean isDisposed() {
    return myDisposed;
  }

  @Override
  public void dispose() {
    myDisposed = true;
  }
}
