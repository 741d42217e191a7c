// Stand-in for the host platform's JBLoadingPanel: a panel that shows "Loading..." between startLoading and stopLoading.
package com.intellij.ui.components;

import com.intellij.openapi.Disposable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.LayoutManager;

public class JBLoadingPanel extends JPanel {
  private final JLabel myLoadingLabel = new JLabel("Loading...");

  public JBLoadingPanel(LayoutManager manager, Disposable parent) {
    super(manager == null ? new BorderLayout() : manager);
  }

  public void startLoading() {
    add(myLoadingLabel);
    revalidate();
  }

  public void stopLoading() {
    remove(myLoadingLabel);
    revalidate();
  }

  public boolean isLoading() {
    return myLoadingLabel.getParent() == this;
  }
}
