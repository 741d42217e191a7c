// Stand-in for the host platform's IntentionsOrderProvider: orders an Alt+Enter menu's intentions, registered per
// language (extension point com.intellij.intentionsOrderProvider); the default order where none is registered.
package com.intellij.codeInsight.intention.impl;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;

import java.util.List;

public interface IntentionsOrderProvider {
  LanguageExtension<IntentionsOrderProvider> EXTENSION = new LanguageExtension<>("com.intellij.intentionsOrderProvider");

  List<IntentionActionWithTextCaching> getSortedIntentions(CachedIntentions context, List<IntentionActionWithTextCaching> intentions);

  /** The provider of [language]'s menus. */
  static IntentionsOrderProvider forLanguage(Language language) {
    IntentionsOrderProvider provider = EXTENSION.forLanguage(language);
    return provider != null ? provider : new DefaultIntentionsOrderProvider();
  }
}
