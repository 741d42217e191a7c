// Stand-in for the host platform's SimpleToolWindowPanel: a panel with a content and a toolbar beside or above it.
package com.intellij.openapi.ui;

import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.UiDataProvider;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class SimpleToolWindowPanel extends JPanel implements UiDataProvider {
  private final boolean myVertical;
  private JComponent myContent;
  private JComponent myToolbar;

  public SimpleToolWindowPanel(boolean vertical) {
    super(new BorderLayout());
    myVertical = vertical;
  }

  public JComponent getContent() {
    return myContent;
  }

  public void setContent(JComponent content) {
    if (myContent != null) remove(myContent);
    myContent = content;
    if (content != null) add(content, BorderLayout.CENTER);
  }

  public JComponent getToolbar() {
    return myToolbar;
  }

  /** A vertical panel has its toolbar above the content, another one on its left. */
  public void setToolbar(JComponent toolbar) {
    if (myToolbar != null) remove(myToolbar);
    myToolbar = toolbar;
    if (toolbar != null) add(toolbar, myVertical ? BorderLayout.NORTH : BorderLayout.WEST);
  }

  public JComponent getComponent() {
    return this;
  }

  @Override
  public void uiDataSnapshot(DataSink sink) {
  }
}
