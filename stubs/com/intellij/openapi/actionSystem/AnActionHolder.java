// Stand-in for the host platform's AnActionHolder: something that stands for an action.
package com.intellij.openapi.actionSystem;

public interface AnActionHolder {
  AnAction getAction();
}
