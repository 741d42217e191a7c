// Stand-in for the host platform's TemplateManagerImpl: the template being edited in each editor.
package com.intellij.codeInsight.template.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Key;

public class TemplateManagerImpl {
  private static final Key<TemplateState> TEMPLATE_STATE_KEY = Key.create("TemplateManagerImpl.templateState");

  public static TemplateState getTemplateState(Editor editor) {
    return editor.getUserData(TEMPLATE_STATE_KEY);
  }

  /** Records [state] as the editor's template being edited (null when editing ends). */
  public static void setTemplateState(Editor editor, TemplateState state) {
    editor.putUserData(TEMPLATE_STATE_KEY, state);
  }
}
