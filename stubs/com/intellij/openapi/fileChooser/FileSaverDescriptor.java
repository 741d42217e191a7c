// Stand-in for the host platform's FileSaverDescriptor: a save dialog's title, description and extensions.
package com.intellij.openapi.fileChooser;

import java.util.List;

public class FileSaverDescriptor extends FileChooserDescriptor {
  private final List<String> myExtensions;

  public FileSaverDescriptor(String title, String description, String... extensions) {
    super(true, false, false, false, false, false);
    setTitle(title);
    setDescription(description);
    myExtensions = List.of(extensions);
  }

  public List<String> getFileExtensions() {
    return myExtensions;
  }
}
