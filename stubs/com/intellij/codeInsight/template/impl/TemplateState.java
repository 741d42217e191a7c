// Stand-in for the host platform's TemplateState: a template being edited in an editor: its segments (the ranges
// of its variables; a variable's other places follow its first after each command), the variable being edited and
// the variables' values.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.util.TextRange;

import java.util.LinkedHashMap;
import java.util.Map;

public class TemplateState {
  private final Editor myEditor;
  private final Template myTemplate;
  private final Map<String, RangeMarker> mySegments = new LinkedHashMap<>();
  private final Map<String, java.util.List<RangeMarker>> myDependentSegments = new LinkedHashMap<>();
  private final com.intellij.util.messages.MessageBusConnection myConnection;
  private int myCurrentVariableNumber = -1;

  public TemplateState(Editor editor, Template template) {
    myEditor = editor;
    myTemplate = template;
    myConnection = com.intellij.openapi.application.ApplicationManager.getApplication().getMessageBus().connect();
    myConnection.subscribe(com.intellij.openapi.command.CommandListener.TOPIC, new com.intellij.openapi.command.CommandListener() {
      @Override
      public void commandFinished(com.intellij.openapi.command.CommandEvent event) {
        updateDependentSegments();
      }
    });
  }

  public Template getTemplate() { return myTemplate; }

  public Editor getEditor() { return myEditor; }

  /** Marks [start, end) as a segment of the variable [name]: its first is the one edited, the others follow it. */
  public void addSegment(String name, int start, int end) {
    RangeMarker marker = myEditor.getDocument().createRangeMarker(start, end);
    if (mySegments.containsKey(name)) myDependentSegments.computeIfAbsent(name, n -> new java.util.ArrayList<>()).add(marker);
    else mySegments.put(name, marker);
  }

  /** Puts the value of each variable into its other places where it differs (after a command, as its places are edited one at a time). */
  private void updateDependentSegments() {
    if (myFinished) return;
    for (Map.Entry<String, java.util.List<RangeMarker>> entry : myDependentSegments.entrySet()) {
      TextResult value = getVariableValue(entry.getKey());
      if (value == null) continue;
      for (RangeMarker marker : entry.getValue()) {
        if (!marker.isValid() || value.getText().equals(myEditor.getDocument().getText(new TextRange(marker.getStartOffset(), marker.getEndOffset())))) continue;
        com.intellij.openapi.command.WriteCommandAction.runWriteCommandAction(myEditor.getProject(),
          () -> myEditor.getDocument().replaceString(marker.getStartOffset(), marker.getEndOffset(), value.getText()));
      }
    }
  }

  public int getSegmentsCount() { return mySegments.size() + myDependentSegments.values().stream().mapToInt(java.util.List::size).sum(); }

  public int getCurrentVariableNumber() { return myCurrentVariableNumber; }

  public void setCurrentVariableNumber(int number) { myCurrentVariableNumber = number; }

  /** The text of the variable's segment, null when it has none. */
  public TextResult getVariableValue(String name) {
    RangeMarker marker = mySegments.get(name);
    if (marker == null || !marker.isValid()) return null;
    return new TextResult(myEditor.getDocument().getText(new TextRange(marker.getStartOffset(), marker.getEndOffset())));
  }

  /** The range of the variable's segment, null when it has none. */
  public TextRange getVariableRange(String name) {
    RangeMarker marker = mySegments.get(name);
    return marker == null || !marker.isValid() ? null : new TextRange(marker.getStartOffset(), marker.getEndOffset());
  }

  /** The range of the variable being edited, null when none is. */
  public TextRange getCurrentVariableRange() {
    if (myCurrentVariableNumber < 0 || myCurrentVariableNumber >= myTemplate.getVariableCount()) return null;
    return getVariableRange(myTemplate.getVariableNameAt(myCurrentVariableNumber));
  }

  private final java.util.List<com.intellij.codeInsight.template.TemplateEditingAdapter> myListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
  private RangeMarker myEnd;
  private boolean myFinished;

  public void addTemplateStateListener(com.intellij.codeInsight.template.TemplateEditingAdapter listener) {
    myListeners.add(listener);
  }

  /** Marks where the caret goes when editing ends. */
  public void setEndOffset(int offset) {
    myEnd = myEditor.getDocument().createRangeMarker(offset, offset);
  }

  public boolean isFinished() { return myFinished; }

  /** Moves to the next variable to stop at (the caret to the end of its segment, the segment selected); past the last, editing ends. */
  public void nextTab() {
    int old = myCurrentVariableNumber;
    recalculateOthers();
    int next = old + 1;
    while (next < myTemplate.getVariableCount() && !isStop(next)) next++;
    if (next >= myTemplate.getVariableCount()) {
      gotoEnd(false);
      return;
    }
    myCurrentVariableNumber = next;
    TextRange range = getCurrentVariableRange();
    if (range != null) {
      myEditor.getCaretModel().moveToOffset(range.getEndOffset());
      myEditor.getSelectionModel().setSelection(range.getStartOffset(), range.getEndOffset());
    }
    for (com.intellij.codeInsight.template.TemplateEditingAdapter l : myListeners) l.currentVariableChanged(this, myTemplate, old, next);
    showLookup(myTemplate.getVariables().get(next).getExpression());
  }

  /** Offers the choices of the variable now edited, when its expression has several, in a lookup at its start (printed). */
  private void showLookup(com.intellij.codeInsight.template.Expression expression) {
    TextRange range = getCurrentVariableRange();
    com.intellij.codeInsight.lookup.LookupElement[] items = expression == null || range == null ? null : expression.calculateLookupItems(context());
    if (items == null || items.length < 2) return;
    com.intellij.codeInsight.lookup.impl.LookupManagerImpl manager = com.intellij.codeInsight.lookup.impl.LookupManagerImpl.getInstance(myEditor.getProject());
    com.intellij.codeInsight.lookup.impl.LookupImpl lookup = manager.createLookup(myEditor, items, "", new com.intellij.codeInsight.lookup.LookupArranger.DefaultArranger());
    lookup.setLookupStart(range.getStartOffset());
    manager.showLookup(lookup);
    com.intellij.idea.HostConsole.getOutput().println("Live template choices: " + java.util.Arrays.stream(items).map(com.intellij.codeInsight.lookup.LookupElement::getLookupString).toList());
  }

  private com.intellij.codeInsight.template.ExpressionContext context() {
    return new com.intellij.codeInsight.template.ExpressionContext() {
      @Override public com.intellij.openapi.project.Project getProject() { return myEditor.getProject(); }
      @Override public Editor getEditor() { return myEditor; }
      @Override public int getStartOffset() { return myEnd == null ? 0 : myEnd.getStartOffset(); }
    };
  }

  /** Puts the value each variable's expression gives now into its segment, but for the variable being edited. */
  private void recalculateOthers() {
    com.intellij.codeInsight.template.ExpressionContext context = context();
    java.util.List<com.intellij.codeInsight.template.Variable> variables = myTemplate.getVariables();
    for (int i = 0; i < variables.size(); i++) {
      RangeMarker marker = mySegments.get(variables.get(i).getName());
      if (i == myCurrentVariableNumber || marker == null || !marker.isValid() || variables.get(i).getExpression() == null) continue;
      com.intellij.codeInsight.template.Result result = variables.get(i).getExpression().calculateResult(context);
      String value = result instanceof TextResult ? ((TextResult)result).getText() : String.valueOf(result);
      if (value.equals(getVariableValue(variables.get(i).getName()).getText())) continue;
      com.intellij.openapi.command.WriteCommandAction.runWriteCommandAction(myEditor.getProject(),
        () -> myEditor.getDocument().replaceString(marker.getStartOffset(), marker.getEndOffset(), value));
    }
  }

  private boolean isStop(int index) {
    com.intellij.codeInsight.template.Variable v = myTemplate.getVariables().get(index);
    return v.isAlwaysStopAt() && mySegments.containsKey(v.getName());
  }

  /** Ends editing with the caret at the template's end; [brokenOff] tells the listeners it was broken off. */
  public void gotoEnd(boolean brokenOff) {
    if (myFinished) return;
    myFinished = true;
    myConnection.disconnect();
    myEditor.getSelectionModel().removeSelection();
    if (myEnd != null && myEnd.isValid()) myEditor.getCaretModel().moveToOffset(myEnd.getStartOffset());
    TemplateManagerImpl.setTemplateState(myEditor, null);
    for (com.intellij.codeInsight.template.TemplateEditingAdapter l : myListeners) l.templateFinished(myTemplate, brokenOff);
  }

  /** Ends editing where it stands, as Escape does. */
  public void cancelTemplate() {
    if (myFinished) return;
    myFinished = true;
    myConnection.disconnect();
    TemplateManagerImpl.setTemplateState(myEditor, null);
    for (com.intellij.codeInsight.template.TemplateEditingAdapter l : myListeners) l.templateCancelled(myTemplate);
  }
}
