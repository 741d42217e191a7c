// Stand-in for the host platform's EditorSettingsExternalizable: the editors' global options (kept in editor.xml).
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.util.LinkedHashSet;
import java.util.Set;

@Service
@State(name = "EditorSettings", storages = @Storage("editor.xml"))
public final class EditorSettingsExternalizable implements PersistentStateComponent<EditorSettingsExternalizable> {
  private boolean myVirtualSpace;
  private boolean myIndentGuidesShown = true;
  private boolean myCamelWords = true;
  private boolean myStickyLinesShown = true;
  private boolean myInsertParenthesesAutomatically = true;
  private final Set<String> myDisabledStickyLines = new LinkedHashSet<>();

  public static EditorSettingsExternalizable getInstance() {
    return ApplicationManager.getApplication().getService(EditorSettingsExternalizable.class);
  }

  private boolean myBreadcrumbsShown = true;
  private final Set<String> myBreadcrumbsOffFor = new LinkedHashSet<>();

  public boolean isBreadcrumbsShown() { return myBreadcrumbsShown; }

  public void setBreadcrumbsShown(boolean value) { myBreadcrumbsShown = value; }

  public boolean isBreadcrumbsShownFor(String languageId) { return !myBreadcrumbsOffFor.contains(languageId); }

  public void setBreadcrumbsShownFor(String languageId, boolean value) {
    if (value) myBreadcrumbsOffFor.remove(languageId); else myBreadcrumbsOffFor.add(languageId);
  }

  public boolean isVirtualSpace() { return myVirtualSpace; }

  public void setVirtualSpace(boolean value) { myVirtualSpace = value; }

  public boolean isIndentGuidesShown() { return myIndentGuidesShown; }

  public void setIndentGuidesShown(boolean value) { myIndentGuidesShown = value; }

  public boolean getCamelWords() { return myCamelWords; }

  public void setCamelWords(boolean value) { myCamelWords = value; }

  public boolean isInsertParenthesesAutomatically() { return myInsertParenthesesAutomatically; }

  public void setInsertParenthesesAutomatically(boolean value) { myInsertParenthesesAutomatically = value; }

  public boolean areStickyLinesShown() { return myStickyLinesShown; }

  public void setStickyLinesShown(boolean value) { myStickyLinesShown = value; }

  /** The languages (by id) whose sticky lines are off; a live set. */
  public Set<String> getDisabledStickyLines() { return myDisabledStickyLines; }

  @Override
  public EditorSettingsExternalizable getState() {
    return this;
  }

  @Override
  public void loadState(EditorSettingsExternalizable state) {
    XmlSerializerUtil.copyBean(state, this);
  }
}
