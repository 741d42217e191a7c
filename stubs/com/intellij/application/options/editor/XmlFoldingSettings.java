// Stand-in for the host platform's XmlFoldingSettings: whether XML tags are collapsed by default (kept in editor.xml).
package com.intellij.application.options.editor;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

/**
 * Keeps only the tag flag, unlike the platform's XmlFoldingSettings, which also has flags for
 * entities, data URIs and HTML style attributes.
 */
@Service
@State(name = "XmlFoldingSettings", storages = @Storage("editor.xml"))
public final class XmlFoldingSettings implements PersistentStateComponent<XmlFoldingSettings> {
  private boolean myCollapseXmlTags;

  public static XmlFoldingSettings getInstance() {
    return ApplicationManager.getApplication().getService(XmlFoldingSettings.class);
  }

  public boolean isCollapseXmlTags() {
    return myCollapseXmlTags;
  }

  public void setCollapseXmlTags(boolean value) {
    myCollapseXmlTags = value;
  }

  @Override
  public XmlFoldingSettings getState() {
    return this;
  }

  @Override
  public void loadState(XmlFoldingSettings state) {
    XmlSerializerUtil.copyBean(state, this);
  }
}
