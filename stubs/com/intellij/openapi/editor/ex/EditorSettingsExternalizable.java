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
  private boolean myBlinkCaret = true;
  private int myBlinkPeriod = 500;
  private boolean myBlockCursor = false;
  private boolean myFullLineHeightCursor = false;
  private boolean myHighlightSelectionOccurrences = true;
  private boolean myRightMarginShown = true;
  private boolean myLineNumbersShown = true;
  private com.intellij.openapi.editor.EditorSettings.LineNumerationType myLineNumeration = com.intellij.openapi.editor.EditorSettings.LineNumerationType.ABSOLUTE;
  private boolean myWhitespacesShown = false;
  private boolean myLeadingWhitespacesShown = true;
  private boolean myInnerWhitespacesShown = true;
  private boolean myTrailingWhitespacesShown = true;
  private boolean mySelectionWhitespacesShown = false;
  private boolean myFocusMode = false;
  private boolean myShowIntentionBulb = true;
  private boolean myShowIntentionPreview = true;
  private boolean myDocCommentRenderingEnabled = true;
  private boolean myUseEditorFontInInlays = false;

  /** The blink periods allowed, in milliseconds. */
  public static final com.intellij.openapi.options.UINumericRange BLINKING_RANGE = new com.intellij.openapi.options.UINumericRange(500, 10, 1500);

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

  public boolean isBlinkCaret() { return myBlinkCaret; }

  public void setBlinkCaret(boolean value) { myBlinkCaret = value; }

  public int getBlinkPeriod() { return myBlinkPeriod; }

  /**
   * Stores any value as given; the host platform first fits it into BLINKING_RANGE, so there it
   * stays within 10 to 1500.
   */
  public void setBlinkPeriod(int value) { myBlinkPeriod = value; }

  public boolean isBlockCursor() { return myBlockCursor; }

  public void setBlockCursor(boolean value) { myBlockCursor = value; }

  public boolean isFullLineHeightCursor() { return myFullLineHeightCursor; }

  public void setFullLineHeightCursor(boolean value) { myFullLineHeightCursor = value; }

  public boolean isHighlightSelectionOccurrences() { return myHighlightSelectionOccurrences; }

  public void setHighlightSelectionOccurrences(boolean value) { myHighlightSelectionOccurrences = value; }

  public boolean isRightMarginShown() { return myRightMarginShown; }

  public void setRightMarginShown(boolean value) { myRightMarginShown = value; }

  public boolean isLineNumbersShown() { return myLineNumbersShown; }

  public void setLineNumbersShown(boolean value) { myLineNumbersShown = value; }

  public com.intellij.openapi.editor.EditorSettings.LineNumerationType getLineNumeration() { return myLineNumeration; }

  public void setLineNumeration(com.intellij.openapi.editor.EditorSettings.LineNumerationType value) { myLineNumeration = value; }

  public boolean isWhitespacesShown() { return myWhitespacesShown; }

  public void setWhitespacesShown(boolean value) { myWhitespacesShown = value; }

  public boolean isLeadingWhitespacesShown() { return myLeadingWhitespacesShown; }

  public void setLeadingWhitespacesShown(boolean value) { myLeadingWhitespacesShown = value; }

  public boolean isInnerWhitespacesShown() { return myInnerWhitespacesShown; }

  public void setInnerWhitespacesShown(boolean value) { myInnerWhitespacesShown = value; }

  public boolean isTrailingWhitespacesShown() { return myTrailingWhitespacesShown; }

  public void setTrailingWhitespacesShown(boolean value) { myTrailingWhitespacesShown = value; }

  public boolean isSelectionWhitespacesShown() { return mySelectionWhitespacesShown; }

  public void setSelectionWhitespacesShown(boolean value) { mySelectionWhitespacesShown = value; }

  public boolean isFocusMode() { return myFocusMode; }

  public void setFocusMode(boolean value) { myFocusMode = value; }

  public boolean isShowIntentionBulb() { return myShowIntentionBulb; }

  public void setShowIntentionBulb(boolean value) { myShowIntentionBulb = value; }

  public boolean isShowIntentionPreview() { return myShowIntentionPreview; }

  public void setShowIntentionPreview(boolean value) { myShowIntentionPreview = value; }

  public boolean isDocCommentRenderingEnabled() { return myDocCommentRenderingEnabled; }

  public void setDocCommentRenderingEnabled(boolean value) { myDocCommentRenderingEnabled = value; }

  public boolean isUseEditorFontInInlays() { return myUseEditorFontInInlays; }

  public void setUseEditorFontInInlays(boolean value) { myUseEditorFontInInlays = value; }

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
