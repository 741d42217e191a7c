// Stand-in for the host platform's ComboboxWithBrowseButton: a combo box with a browse button that asks for a
// file through the file chooser and hands the chosen path to the accessor.
package com.intellij.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class ComboboxWithBrowseButton extends JPanel {
  private final JComboBox myComboBox = new JComboBox();
  /**
   * This stub uses a plain button labelled "...", where the platform class has a fixed-size browse
   * button.
   */
  private final JButton myButton = new JButton("...");

  public ComboboxWithBrowseButton() {
    super(new BorderLayout());
    add(myComboBox, BorderLayout.CENTER);
    add(myButton, BorderLayout.EAST);
  }

  public JComboBox getComboBox() {
    return myComboBox;
  }

  public JButton getButton() {
    return myButton;
  }

  public void addBrowseFolderListener(Project project, FileChooserDescriptor descriptor, TextComponentAccessor<JComboBox> accessor) {
    myButton.addActionListener(e -> {
      String current = accessor.getText(myComboBox);
      VirtualFile toSelect = current == null ? null : LocalFileSystem.getInstance().findFileByPath(current);
      VirtualFile[] chosen = FileChooserFactory.getInstance().createFileChooser(descriptor, project, this)
        .choose(project, toSelect == null ? VirtualFile.EMPTY_ARRAY : new VirtualFile[]{toSelect});
      if (chosen.length > 0 && descriptor.isFileSelectable(chosen[0])) accessor.setText(myComboBox, chosen[0].getPath());
    });
  }
}
