// Stand-in for the host platform's TemplateState: a template being edited in an editor: its segments (the ranges
// of its variables), the variable being edited and the variables' values.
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
  private int myCurrentVariableNumber = -1;

  public TemplateState(Editor editor, Template template) {
    myEditor = editor;
    myTemplate = template;
  }

  public Template getTemplate() { return myTemplate; }

  public Editor getEditor() { return myEditor; }

  /** Marks [start, end) as the segment of the variable [name]. */
  public void addSegment(String name, int start, int end) {
    mySegments.put(name, myEditor.getDocument().createRangeMarker(start, end));
  }

  public int getSegmentsCount() { return mySegments.size(); }

  public int getCurrentVariableNumber() { return myCurrentVariableNumber; }

  public void setCurrentVariableNumber(int number) { myCurrentVariableNumber = number; }

  /** The text of the variable's segment, null when it has none. */
  public TextResult getVariableValue(String name) {
    RangeMarker marker = mySegments.get(name);
    if (marker == null || !marker.isValid()) return null;
    return new TextResult(myEditor.getDocument().getText(new TextRange(marker.getStartOffset(), marker.getEndOffset())));
  }

  /** The range of the variable being edited, null when none is. */
  public TextRange getCurrentVariableRange() {
    if (myCurrentVariableNumber < 0 || myCurrentVariableNumber >= myTemplate.getVariableCount()) return null;
    RangeMarker marker = mySegments.get(myTemplate.getVariableNameAt(myCurrentVariableNumber));
    return marker == null || !marker.isValid() ? null : new TextRange(marker.getStartOffset(), marker.getEndOffset());
  }
}
