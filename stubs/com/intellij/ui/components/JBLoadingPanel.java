// Stand-in for the host platform's JBLoadingPanel: a panel that shows a "Loading..." text while its content is not ready.
package com.intellij.ui.components;

import com.intellij.openapi.Disposable;
import java.awt.BorderLayout;
import java.awt.LayoutManager;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JBLoadingPanel extends JPanel {
  private final JLabel myLoadingText = new JLabel("Loading...");
  private boolean myLoading;

  public JBLoadingPanel(LayoutManager manager, Disposable parent) {
    super(new BorderLayout());
  }

  public void startLoading() {
    myLoading = true;
    add(myLoadingText, BorderLayout.NORTH);
  }

  public void stopLoading() {
    myLoading = false;
    remove(myLoadingText);
  }

  public boolean isLoading() {
    return myLoading;
  }
}
