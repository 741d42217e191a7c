// Stand-in for the host platform's CompletionType: the kinds of code completion a user can call.
package com.intellij.codeInsight.completion;

public enum CompletionType {
  BASIC,
  SMART,
  CLASS_NAME
}
