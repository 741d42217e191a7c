// Stand-in for the host platform's GuiUtils: Swing helpers of the IDE's UI.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Container;
import javax.swing.JComponent;
import javax.swing.JSplitPane;

public final class GuiUtils {
  private GuiUtils() {
  }

  /** Puts an IDE splitter with the same two components and orientation in the place of [splitPane] in its parent. */
  public static void replaceJSplitPaneWithIDEASplitter(JSplitPane splitPane) {
    Container parent = splitPane.getParent();
    if (parent == null) return;
    Component first = splitPane.getTopComponent();
    Component second = splitPane.getBottomComponent();
    JBSplitter splitter = new JBSplitter(splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT, (float)splitPane.getResizeWeight());
    splitPane.removeAll();
    if (first instanceof JComponent) splitter.setFirstComponent((JComponent)first);
    if (second instanceof JComponent) splitter.setSecondComponent((JComponent)second);
    int index = java.util.Arrays.asList(parent.getComponents()).indexOf(splitPane);
    parent.remove(index);
    parent.add(splitter, index);
  }
}
