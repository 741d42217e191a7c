// Stand-in for the host platform's Template: text with variables the user steps through.
package com.intellij.codeInsight.template;

import java.util.ArrayList;
import java.util.List;

public class Template {
  private final List<Variable> myVariables = new ArrayList<>();

  public Variable addVariable(String name, Expression expression, Expression defaultValueExpression, boolean isAlwaysStopAt, boolean skipOnStart) {
    Variable variable = new Variable(name, expression, defaultValueExpression, isAlwaysStopAt, skipOnStart);
    myVariables.add(variable);
    return variable;
  }

  public List<Variable> getVariables() {
    return new ArrayList<>(myVariables);
  }

  public int getVariableCount() {
    return myVariables.size();
  }

  public String getVariableNameAt(int i) {
    return myVariables.get(i).getName();
  }

  private boolean myToIndent = true;

  /** The template's text with its variables marked; none for a template made of variables alone. */
  public String getTemplateText() {
    return "";
  }

  /** Whether the inserted text is indented as the line it goes into. */
  public boolean isToIndent() { return myToIndent; }

  public void setToIndent(boolean toIndent) { myToIndent = toIndent; }
}
