// Stand-in for the host platform's CodeCompletionAction (id CodeCompletion): basic completion at the caret of the editor.
package com.intellij.codeInsight.completion.actions;

import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.codeInsight.actions.BaseCodeInsightAction;
import com.intellij.codeInsight.completion.CodeCompletionHandlerBase;
import com.intellij.codeInsight.completion.CompletionType;

public class CodeCompletionAction extends BaseCodeInsightAction {
  @Override
  protected CodeInsightActionHandler getHandler() {
    return (project, editor, file) -> new CodeCompletionHandlerBase(CompletionType.BASIC).invokeCompletion(project, editor, 1);
  }
}
