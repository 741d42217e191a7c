// Stand-in for the host platform's CodeStyleAbstractPanel: one panel (a tab) of a language's code style page, with a preview editor of sample text.
package com.intellij.application.options;

import com.intellij.lang.Language;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import java.util.HashSet;
import java.util.Set;
import javax.swing.JComponent;

public abstract class CodeStyleAbstractPanel implements Disposable {
  private final Language myDefaultLanguage;
  private final CodeStyleSettings myCurrentSettings;
  private final CodeStyleSettings mySettings;
  private Editor myEditor;
  private EditorHighlighter myHighlighter;

  protected CodeStyleAbstractPanel(CodeStyleSettings settings) {
    this(null, null, settings);
  }

  protected CodeStyleAbstractPanel(Language defaultLanguage, CodeStyleSettings currentSettings, CodeStyleSettings settings) {
    myDefaultLanguage = defaultLanguage;
    myCurrentSettings = currentSettings;
    mySettings = settings;
  }

  public abstract void apply(CodeStyleSettings settings) throws ConfigurationException;

  public abstract boolean isModified(CodeStyleSettings settings);

  public abstract JComponent getPanel();

  protected abstract void resetImpl(CodeStyleSettings settings);

  protected abstract EditorHighlighter createHighlighter(EditorColorsScheme scheme);

  protected abstract FileType getFileType();

  protected abstract String getPreviewText();

  public final void reset(CodeStyleSettings settings) {
    resetImpl(settings);
  }

  protected String getTabTitle() {
    return "Other";
  }

  protected int getRightMargin() {
    return mySettings.getDefaultRightMargin();
  }

  public Language getDefaultLanguage() {
    return myDefaultLanguage;
  }

  /** The settings in use (not the copy this panel edits). */
  protected CodeStyleSettings getCurrentSettings() {
    return myCurrentSettings;
  }

  /** The settings this panel edits. */
  protected CodeStyleSettings getSettings() {
    return mySettings;
  }

  /** Writes what the panel shows into the settings it edits. */
  protected void applySettingsToModel() throws ConfigurationException {
    apply(mySettings);
  }

  /** The preview editor with the sample text, made on first use and coloured by createHighlighter. */
  protected Editor getEditor() {
    if (myEditor == null) {
      EditorFactory factory = EditorFactory.getInstance();
      myEditor = factory.createEditor(factory.createDocument(getPreviewText()), null, EditorKind.PREVIEW);
      myHighlighter = createHighlighter(myEditor.getColorsScheme());
    }
    return myEditor;
  }

  /** What colours the preview; null until the preview editor is made. */
  public EditorHighlighter getHighlighter() {
    return myHighlighter;
  }

  /** Marks the options matching a search in the settings dialog. */
  public void highlightOptions(String searchString) {
  }

  /** The words the settings search finds this panel by. */
  public Set<String> processListOptions() {
    return new HashSet<>();
  }

  @Override
  public void dispose() {
    if (myEditor != null) {
      EditorFactory.getInstance().releaseEditor(myEditor);
      myEditor = null;
    }
  }
}
