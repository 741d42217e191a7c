// Stand-in for the host platform's FileTypes: the file types every host has.
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

public final class FileTypes {
  private FileTypes() {
  }

  /** Plain text (.txt). */
  public static final LanguageFileType PLAIN_TEXT = new LanguageFileType(PlainTextLanguage.INSTANCE) {
    @Override
    public String getName() {
      return "PLAIN_TEXT";
    }

    @Override
    public String getDescription() {
      return "Plain text";
    }

    @Override
    public String getDefaultExtension() {
      return "txt";
    }

    @Override
    public Icon getIcon() {
      return null;
    }
  };
}
