// Stand-in for the host platform's CodeFoldingSettings: which kinds of regions editors collapse by default (kept in editor.xml).
package com.intellij.codeInsight.folding;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

@Service
@State(name = "CodeFoldingSettings", storages = @Storage("editor.xml"))
public final class CodeFoldingSettings implements PersistentStateComponent<CodeFoldingSettings> {
  public boolean COLLAPSE_IMPORTS = true;
  public boolean COLLAPSE_METHODS;
  public boolean COLLAPSE_FILE_HEADER = true;
  public boolean COLLAPSE_DOC_COMMENTS;

  public static CodeFoldingSettings getInstance() {
    return ApplicationManager.getApplication().getService(CodeFoldingSettings.class);
  }

  @Override
  public CodeFoldingSettings getState() {
    return this;
  }

  @Override
  public void loadState(CodeFoldingSettings state) {
    XmlSerializerUtil.copyBean(state, this);
  }
}
