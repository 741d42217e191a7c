// Stand-in for the host platform's template Result: the value an expression gives a template variable.
package com.intellij.codeInsight.template;

public interface Result {
}
