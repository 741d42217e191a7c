// Stand-in for the host platform's PsiUtilCore: the language at a place of a PSI file or of an element.
package com.intellij.psi.util;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public final class PsiUtilCore {
  private PsiUtilCore() {
  }

  /** The language at the offset: a file of the stand-in holds one language, the file's. */
  public static Language getLanguageAtOffset(PsiFile file, int offset) {
    return PsiUtilBase.getLanguageAtOffset(file, offset);
  }

  /** The element's language, the file's when the element has none of its own. */
  public static Language findLanguageFromElement(PsiElement element) {
    Language language = element.getLanguage();
    if ((language == null || language == Language.ANY) && element.getContainingFile() != null) return element.getContainingFile().getLanguage();
    return language;
  }
}
