// Stand-in for the host platform's IntentionActionDelegate: an intention that wraps another one.
package com.intellij.codeInsight.intention;

public interface IntentionActionDelegate {
  IntentionAction getDelegate();
}
