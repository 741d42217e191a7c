// Stand-in for the host platform's TemplateManagerImpl: the template being edited in each editor; it starts a
// template by putting its text with the variables' values in place of the selection and stepping to the first variable.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.codeInsight.template.Variable;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.util.HashMap;
import java.util.Map;

public class TemplateManagerImpl extends TemplateManager {
  private static final Key<TemplateState> TEMPLATE_STATE_KEY = Key.create("TemplateManagerImpl.templateState");
  private static final Key<TemplateManagerImpl> MANAGER_KEY = Key.create("TemplateManagerImpl");

  private final Project myProject;

  public TemplateManagerImpl(Project project) {
    myProject = project;
  }

  /**
   * The manager is kept in the project's user data and made on first use here, where the platform
   * gets it as a project service.
   */
  public static TemplateManagerImpl getInstance(Project project) {
    TemplateManagerImpl manager = project.getUserData(MANAGER_KEY);
    if (manager == null) {
      manager = new TemplateManagerImpl(project);
      project.putUserData(MANAGER_KEY, manager);
    }
    return manager;
  }

  public static TemplateState getTemplateState(Editor editor) {
    return editor.getUserData(TEMPLATE_STATE_KEY);
  }

  /** Records [state] as the editor's template being edited (null when editing ends). */
  public static void setTemplateState(Editor editor, TemplateState state) {
    editor.putUserData(TEMPLATE_STATE_KEY, state);
  }

  @Override
  public Template createTemplate(String key, String group, String text) {
    return new TemplateImpl(key, group, text);
  }

  /**
   * selectionString is ignored in this stub, where the platform gives it as the value of the
   * template's SELECTION variable.
   */
  @Override
  public void startTemplate(Editor editor, String selectionString, Template template) {
    TemplateImpl impl = (TemplateImpl)template;
    SelectionModel selection = editor.getSelectionModel();
    int start = selection.hasSelection() ? selection.getSelectionStart() : editor.getCaretModel().getOffset();
    int end = selection.hasSelection() ? selection.getSelectionEnd() : start;
    TemplateState previous = getTemplateState(editor);
    if (previous != null) previous.gotoEnd(true);
    TemplateState state = new TemplateState(editor, template);
    setTemplateState(editor, state);

    ExpressionContext context = new ExpressionContext() {
      @Override public Project getProject() { return myProject; }
      @Override public Editor getEditor() { return editor; }
      @Override public int getStartOffset() { return start; }
    };
    Map<String, String> values = new HashMap<>();
    for (Variable v : template.getVariables()) {
      Expression e = v.getExpression() != null ? v.getExpression() : v.getDefaultValueExpression();
      Result r = e == null ? null : e.calculateResult(context);
      values.put(v.getName(), r instanceof TextResult ? ((TextResult)r).getText() : r == null ? "" : r.toString());
    }

    // the text with each segment's value put in; segment i starts at starts[i]
    String plain = impl.getText();
    StringBuilder text = new StringBuilder();
    int[] starts = new int[impl.getSegmentsCount()];
    int from = 0;
    int endMark = -1;
    for (int i = 0; i < impl.getSegmentsCount(); i++) {
      int at = impl.getSegmentOffset(i);
      if (impl.getEndSegmentOffset() >= from && impl.getEndSegmentOffset() <= at && endMark < 0) endMark = text.length() + impl.getEndSegmentOffset() - from;
      text.append(plain, from, at);
      starts[i] = text.length();
      text.append(values.getOrDefault(impl.getSegmentName(i), ""));
      from = at;
    }
    if (endMark < 0 && impl.getEndSegmentOffset() >= from) endMark = text.length() + impl.getEndSegmentOffset() - from;
    text.append(plain, from, plain.length());
    if (endMark < 0) endMark = text.length();

    WriteCommandAction.runWriteCommandAction(myProject, () -> editor.getDocument().replaceString(start, end, text));
    selection.removeSelection();
    // a variable's primary segment, or else its first, is the one edited; its other segments follow it
    int primary = impl.getPrimarySegment();
    if (primary >= 0) state.addSegment(impl.getSegmentName(primary), start + starts[primary], start + starts[primary] + values.getOrDefault(impl.getSegmentName(primary), "").length());
    for (int i = 0; i < starts.length; i++) {
      String name = impl.getSegmentName(i);
      if (i != primary) state.addSegment(name, start + starts[i], start + starts[i] + values.getOrDefault(name, "").length());
    }
    state.setEndOffset(start + endMark);
    state.nextTab();
    // headless, the editor shows the template as the variable being edited and its line
    com.intellij.openapi.util.TextRange current = state.getCurrentVariableRange();
    if (current != null) com.intellij.idea.HostConsole.getOutput().println("Live template: editing '" + editor.getDocument().getText(current) + "' at line " + (editor.getDocument().getLineNumber(current.getStartOffset()) + 1));
  }
}
