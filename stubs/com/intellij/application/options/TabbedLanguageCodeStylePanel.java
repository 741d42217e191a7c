// Stand-in for the host platform's TabbedLanguageCodeStylePanel: a language's code style page as tabs of code style panels, made when first shown.
package com.intellij.application.options;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.ex.util.EmptyEditorHighlighter;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.UnknownFileType;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsProvider;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public abstract class TabbedLanguageCodeStylePanel extends CodeStyleAbstractPanel {
  private final List<CodeStyleAbstractPanel> myTabs = new ArrayList<>();
  private JPanel myPanel;
  private JTabbedPane myTabbedPane;

  protected TabbedLanguageCodeStylePanel(Language language, CodeStyleSettings currentSettings, CodeStyleSettings settings) {
    super(language, currentSettings, settings);
  }

  /** Adds the page's tabs; called once, when the panel is first asked for. */
  protected void initTabs(CodeStyleSettings settings) {
  }

  protected void addTab(CodeStyleAbstractPanel tab) {
    myTabs.add(tab);
    myTabbedPane.addTab(tab.getTabTitle(), tab.getPanel());
  }

  /** A tab of [provider]'s settings: its title over an empty panel (this host has no provider pages). */
  protected void createTab(CodeStyleSettingsProvider provider) {
    String title = provider.getConfigurableDisplayName();
    addTab(new CodeStyleAbstractPanel(getSettings()) {
      private final JPanel myEmpty = new JPanel();

      @Override public void apply(CodeStyleSettings settings) { }
      @Override public boolean isModified(CodeStyleSettings settings) { return false; }
      @Override public JComponent getPanel() { return myEmpty; }
      @Override protected void resetImpl(CodeStyleSettings settings) { }
      @Override protected EditorHighlighter createHighlighter(EditorColorsScheme scheme) { return new EmptyEditorHighlighter(null); }
      @Override protected FileType getFileType() { return UnknownFileType.INSTANCE; }
      @Override protected String getPreviewText() { return ""; }
      @Override protected String getTabTitle() { return title; }
    });
  }

  /** The tabs added so far. */
  public List<CodeStyleAbstractPanel> getTabs() {
    return myTabs;
  }

  @Override
  public JComponent getPanel() {
    if (myPanel == null) {
      myPanel = new JPanel(new BorderLayout());
      myTabbedPane = new JTabbedPane();
      myPanel.add(myTabbedPane, BorderLayout.CENTER);
      // initTabs adds nothing in this stub, so a page that does not override it has no tabs,
      // whereas the platform's version adds the language's standard code style tabs.
      initTabs(getSettings());
    }
    return myPanel;
  }

  @Override
  public void apply(CodeStyleSettings settings) throws ConfigurationException {
    for (CodeStyleAbstractPanel tab : myTabs) tab.apply(settings);
  }

  @Override
  public boolean isModified(CodeStyleSettings settings) {
    for (CodeStyleAbstractPanel tab : myTabs) {
      if (tab.isModified(settings)) return true;
    }
    return false;
  }

  @Override
  protected void resetImpl(CodeStyleSettings settings) {
    for (CodeStyleAbstractPanel tab : myTabs) tab.reset(settings);
  }

  @Override
  protected EditorHighlighter createHighlighter(EditorColorsScheme scheme) {
    return new EmptyEditorHighlighter(null);
  }

  @Override
  protected FileType getFileType() {
    return UnknownFileType.INSTANCE;
  }

  @Override
  protected String getPreviewText() {
    return "";
  }

  @Override
  public void dispose() {
    for (CodeStyleAbstractPanel tab : myTabs) Disposer.dispose(tab);
    super.dispose();
  }
}
