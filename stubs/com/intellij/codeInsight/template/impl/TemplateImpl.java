// Stand-in for the host platform's TemplateImpl: a template parsed from its text into plain text and segments (the
// places of its variables, by offset in the text with the variables left out), with the end mark.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Template;

import java.util.ArrayList;
import java.util.List;

public class TemplateImpl extends Template {
  private final String myTemplateText;
  private final StringBuilder myText = new StringBuilder();
  private final List<String> mySegmentNames = new ArrayList<>();
  private final List<Integer> mySegmentOffsets = new ArrayList<>();
  private int myEndOffset = -1;
  private int myPrimarySegment = -1;

  public TemplateImpl(String key, String group, String text) {
    myTemplateText = text;
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      int close = c == '$' ? text.indexOf('$', i + 1) : -1;
      if (close < 0) {
        myText.append(c);
        i++;
        continue;
      }
      String name = text.substring(i + 1, close);
      if (name.isEmpty()) myText.append('$');
      else if (name.equals("END")) myEndOffset = myText.length();
      else {
        mySegmentNames.add(name);
        mySegmentOffsets.add(myText.length());
      }
      i = close + 1;
    }
  }

  @Override
  public String getTemplateText() { return myTemplateText; }

  /** The text with the variables and marks left out. */
  public String getText() { return myText.toString(); }

  public int getSegmentsCount() { return mySegmentNames.size(); }

  public String getSegmentName(int i) { return mySegmentNames.get(i); }

  public int getSegmentOffset(int i) { return mySegmentOffsets.get(i); }

  /** Where `$END$` stands in the text, -1 without it. */
  public int getEndSegmentOffset() { return myEndOffset; }

  /** The segment the caret starts in, -1 when none was chosen. */
  public int getPrimarySegment() { return myPrimarySegment; }

  public void setPrimarySegment(int segment) { myPrimarySegment = segment; }
}
