// Stand-in for the host platform's EditorActionHandlerBean: a descriptor's com.intellij.editorActionHandler entry.
package com.intellij.openapi.editor.actionSystem;

public class EditorActionHandlerBean {
  public String action;
  public String implementationClass;

  public EditorActionHandlerBean() {
  }

  public EditorActionHandlerBean(String action, String implementationClass) {
    this.action = action;
    this.implementationClass = implementationClass;
  }
}
