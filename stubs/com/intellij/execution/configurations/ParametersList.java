// Stand-in for the host platform's ParametersList: a command line's arguments.
package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ParametersList {
  private final List<String> myParameters = new ArrayList<>();

  public List<String> getList() {
    return new ArrayList<>(myParameters);
  }

  public String[] getArray() {
    return myParameters.toArray(new String[0]);
  }

  /**
   * Stores the text as given, while the platform's list expands macros in each parameter it adds.
   */
  public void add(String parameter) {
    myParameters.add(parameter);
  }

  public void addAll(String... parameters) {
    addAll(List.of(parameters));
  }

  public void addAll(Collection<String> parameters) {
    myParameters.addAll(parameters);
  }

  public void prepend(String parameter) {
    myParameters.add(0, parameter);
  }

  public boolean hasParameter(String parameter) {
    return myParameters.contains(parameter);
  }

  public int getParametersCount() {
    return myParameters.size();
  }

  public String get(int index) {
    return myParameters.get(index);
  }

  public void clearAll() {
    myParameters.clear();
  }
}
