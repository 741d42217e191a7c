// Stand-in for the host platform's CodeInsightSettings: the editor's typing and code-insight options (kept in editor.codeinsight.xml).
package com.intellij.codeInsight;

import com.intellij.codeInsight.editorActions.SmartBackspaceMode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

/**
 * Holds only a few of the platform CodeInsightSettings options; others the platform class has,
 * such as completion auto-popup and case sensitivity, are absent here.
 */
@Service
@State(name = "CodeInsightSettings", storages = @Storage("editor.codeinsight.xml"))
public final class CodeInsightSettings implements PersistentStateComponent<CodeInsightSettings> {
  public static final int NO_REFORMAT = 1;
  public static final int INDENT_BLOCK = 2;
  public static final int INDENT_EACH_LINE = 3;
  public static final int REFORMAT_BLOCK = 4;

  public boolean HIGHLIGHT_IDENTIFIER_UNDER_CARET = true;
  public boolean HIGHLIGHT_BRACES = true;
  public boolean AUTO_POPUP_PARAMETER_INFO = true;
  public int PARAMETER_INFO_DELAY = 1000;
  public int JAVADOC_INFO_DELAY = 1000;
  public boolean AUTOINSERT_PAIR_BRACKET = true;
  public boolean AUTOINSERT_PAIR_QUOTE = true;
  public boolean SURROUND_SELECTION_ON_QUOTE_TYPED = true;
  public boolean REFORMAT_BLOCK_ON_RBRACE = true;
  public boolean INSERT_BRACE_ON_ENTER = true;
  public int REFORMAT_ON_PASTE = INDENT_EACH_LINE;
  public boolean SMART_INDENT_ON_ENTER = true;
  public boolean SELECT_AUTOPOPUP_SUGGESTIONS_BY_CHARS = false;

  public boolean isSelectAutopopupSuggestionsByChars() {
    return SELECT_AUTOPOPUP_SUGGESTIONS_BY_CHARS;
  }
  private SmartBackspaceMode myBackspaceMode = SmartBackspaceMode.AUTOINDENT;

  public static CodeInsightSettings getInstance() {
    return ApplicationManager.getApplication().getService(CodeInsightSettings.class);
  }

  public SmartBackspaceMode getBackspaceMode() {
    return myBackspaceMode;
  }

  public void setBackspaceMode(SmartBackspaceMode mode) {
    myBackspaceMode = mode;
  }

  @Override
  public CodeInsightSettings getState() {
    return this;
  }

  @Override
  public void loadState(CodeInsightSettings state) {
    XmlSerializerUtil.copyBean(state, this);
  }
}
