// Stand-in for the host platform's EditorTextField: a one-line text field; its focus goes to the inner field.
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;

public class EditorTextField extends JPanel {
  private final JTextField myField = new JTextField();

  /**
   * Text flows only from the field into this document, so setting the document's text leaves the
   * field as it was, unlike the platform's field, which shows its document.
   */
  private final com.intellij.openapi.editor.Document myDocument = new com.intellij.openapi.editor.impl.DocumentImpl("");

  public EditorTextField() {
    super(new BorderLayout());
    add(myField, BorderLayout.CENTER);
    // what is typed goes into the document, whose listeners are told
    myField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
      @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { myDocument.setText(myField.getText()); }
      @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { myDocument.setText(myField.getText()); }
      @Override public void changedUpdate(javax.swing.event.DocumentEvent e) { }
    });
  }

  public EditorTextField(String text) {
    this();
    setText(text);
  }

  public com.intellij.openapi.editor.Document getDocument() {
    return myDocument;
  }

  public void addDocumentListener(com.intellij.openapi.editor.event.DocumentListener listener) {
    myDocument.addDocumentListener(listener);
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
