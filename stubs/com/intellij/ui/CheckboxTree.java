// Stand-in for the host platform's CheckboxTree: a check box tree and the renderer of its rows (a check box before the text).
package com.intellij.ui;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import java.awt.BorderLayout;
import java.awt.Component;

public class CheckboxTree extends CheckboxTreeBase {
  public CheckboxTree(CheckboxTreeCellRenderer renderer, CheckedTreeNode root) {
    super(renderer, root);
  }

  /** Draws a row as its node's check box and the text that customizeRenderer puts in the text renderer. */
  public static class CheckboxTreeCellRenderer extends JPanel implements TreeCellRenderer {
    private final JCheckBox myCheckbox = new JCheckBox();
    private final ColoredTreeCellRenderer myTextRenderer = new ColoredTreeCellRenderer() {
      @Override
      public void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      }
    };

    public CheckboxTreeCellRenderer() {
      super(new BorderLayout());
      add(myCheckbox, BorderLayout.WEST);
      add(myTextRenderer, BorderLayout.CENTER);
    }

    public ColoredTreeCellRenderer getTextRenderer() {
      return myTextRenderer;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                                  boolean hasFocus) {
      myTextRenderer.clear();
      myCheckbox.setVisible(value instanceof CheckedTreeNode);
      if (value instanceof CheckedTreeNode node) {
        myCheckbox.setSelected(node.isChecked());
        myCheckbox.setEnabled(node.isEnabled());
      }
      customizeRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
      return this;
    }

    public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    }
  }
}
