// Stand-in for the host platform's UI panel builders: a component with a comment line under it.
package com.intellij.util.ui;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class UI {
  private UI() {
  }

  public static final class PanelFactory {
    private PanelFactory() {
    }

    public static ComponentPanelBuilder panel(JComponent component) {
      return new ComponentPanelBuilder(component);
    }
  }

  public static final class ComponentPanelBuilder {
    private final JComponent myComponent;
    private String myComment;

    ComponentPanelBuilder(JComponent component) {
      myComponent = component;
    }

    public ComponentPanelBuilder withComment(String comment) {
      myComment = comment;
      return this;
    }

    /** A panel holding the component and, below it, the comment as a small label. */
    public JPanel createPanel() {
      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      panel.add(myComponent);
      if (myComment != null) panel.add(new JLabel(myComment));
      return panel;
    }
  }
}
