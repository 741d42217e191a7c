// Stand-in for the host platform's TemplateEditingAdapter: told when a template's editing moves or ends.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.template.impl.TemplateState;

public abstract class TemplateEditingAdapter {
  public void templateFinished(Template template, boolean brokenOff) {
  }

  public void templateCancelled(Template template) {
  }

  public void currentVariableChanged(TemplateState templateState, Template template, int oldIndex, int newIndex) {
  }
}
