// Stand-in for the host platform's EditorTextField: a one-line text field; its focus goes to the inner field.
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;

public class EditorTextField extends JPanel {
  private final JTextField myField = new JTextField();

  public EditorTextField() {
    super(new BorderLayout());
    add(myField, BorderLayout.CENTER);
  }

  public String getText() {
    return myField.getText();
  }

  public void setText(String text) {
    myField.setText(text);
  }

  public JComponent getFocusTarget() {
    return myField;
  }
}
