// Stand-in for the host platform's DaemonCodeAnalyzerSettings: highlighting options (kept in editor.xml).
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

@Service
@State(name = "DaemonCodeAnalyzerSettings", storages = @Storage("editor.xml"))
public final class DaemonCodeAnalyzerSettings implements PersistentStateComponent<DaemonCodeAnalyzerSettings> {
  /**
   * This is the only option kept here, while the platform class holds more, such as the reparse
   * delay.
   */
  public boolean SHOW_METHOD_SEPARATORS;

  public static DaemonCodeAnalyzerSettings getInstance() {
    return ApplicationManager.getApplication().getService(DaemonCodeAnalyzerSettings.class);
  }

  @Override
  public DaemonCodeAnalyzerSettings getState() {
    return this;
  }

  @Override
  public void loadState(DaemonCodeAnalyzerSettings state) {
    XmlSerializerUtil.copyBean(state, this);
  }
}
