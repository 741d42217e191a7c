// Stand-in for the host platform's DialogBuilder: a dialog put together from a title and a center panel.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.JComponent;

public class DialogBuilder {
  private final Project myProject;
  private JComponent myCenterPanel;
  private String myTitle = "";

  public DialogBuilder(Project project) {
    myProject = project;
  }

  public DialogBuilder() {
    this(null);
  }

  public void setCenterPanel(JComponent centerPanel) {
    myCenterPanel = centerPanel;
  }

  public void setTitle(String title) {
    myTitle = title;
  }

  /** Shows the dialog; true when it was closed with OK. */
  public boolean showAndGet() {
    DialogWrapper dialog = new DialogWrapper(myProject) {
      {
        setTitle(myTitle);
        init();
      }

      @Override
      protected JComponent createCenterPanel() {
        return myCenterPanel;
      }
    };
    return dialog.showAndGet();
  }
}
