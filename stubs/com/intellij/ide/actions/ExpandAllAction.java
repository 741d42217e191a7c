// Stand-in for the host platform's ExpandAllAction: expands everything in the view its expander belongs to.
package com.intellij.ide.actions;

import com.intellij.ide.TreeExpander;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.util.function.Supplier;

public class ExpandAllAction extends AnAction {
  private final Supplier<TreeExpander> myExpander;

  public ExpandAllAction(Supplier<TreeExpander> expander) {
    super("Expand All");
    myExpander = expander;
  }

  @Override
  public void update(AnActionEvent e) {
    TreeExpander expander = myExpander.get();
    e.getPresentation().setEnabled(expander != null && expander.canExpand());
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    TreeExpander expander = myExpander.get();
    if (expander != null && expander.canExpand()) expander.expandAll();
  }
}
