// Stand-in for the host platform's template Variable: a named place of a template and the expression of its value.
package com.intellij.codeInsight.template;

public class Variable {
  private final String myName;
  private final Expression myExpression;
  private final Expression myDefaultValueExpression;
  private final boolean myAlwaysStopAt;
  private final boolean mySkipOnStart;

  public Variable(String name, Expression expression, Expression defaultValueExpression, boolean alwaysStopAt, boolean skipOnStart) {
    myName = name;
    myExpression = expression;
    myDefaultValueExpression = defaultValueExpression;
    myAlwaysStopAt = alwaysStopAt;
    mySkipOnStart = skipOnStart;
  }

  public String getName() { return myName; }
  public Expression getExpression() { return myExpression; }
  public Expression getDefaultValueExpression() { return myDefaultValueExpression; }
  public boolean isAlwaysStopAt() { return myAlwaysStopAt; }
  public boolean skipOnStart() { return mySkipOnStart; }
}
