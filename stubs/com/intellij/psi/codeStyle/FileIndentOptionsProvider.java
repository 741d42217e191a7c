// Stand-in for the host platform's FileIndentOptionsProvider (com.intellij.fileIndentOptionsProvider): gives a file
// indent options of its own over its language's.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.modifier.CodeStyleStatusBarUIContributor;

public abstract class FileIndentOptionsProvider {
  public static final ExtensionPointName<FileIndentOptionsProvider> EP_NAME = ExtensionPointName.create("com.intellij.fileIndentOptionsProvider");

  /** The file's own options, or null to leave it to the next provider (or to the language's). */
  public abstract CommonCodeStyleSettings.IndentOptions getIndentOptions(CodeStyleSettings settings, PsiFile file);

  public IndentStatusBarUIContributor getIndentStatusBarUiContributor(CommonCodeStyleSettings.IndentOptions indentOptions) {
    return null;
  }

  public AnAction getActivatingAction(CodeStyleStatusBarUIContributor activeUiContributor, PsiFile file) {
    return null;
  }

  /** The options of [file]: the first registered provider's, else the settings' for its file type. */
  public static CommonCodeStyleSettings.IndentOptions getIndentOptions(CodeStyleSettings settings, PsiFile file, boolean unused) {
    for (FileIndentOptionsProvider provider : EP_NAME.getExtensionList()) {
      CommonCodeStyleSettings.IndentOptions options = provider.getIndentOptions(settings, file);
      if (options != null) return options;
    }
    return settings.getIndentOptions(file.getFileType());
  }
}
