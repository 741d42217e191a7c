// Stand-in for the host platform's WordPrefixMatcher: every word of the pattern starts some word of the name
// (words split at non-letters and at camel humps), ignoring case.
package com.intellij.psi.codeStyle;

import com.intellij.util.text.Matcher;

import java.util.List;
import java.util.Locale;

public class WordPrefixMatcher implements Matcher {
  private final String[] myPatternWords;

  public WordPrefixMatcher(String pattern) {
    myPatternWords = pattern.trim().toLowerCase(Locale.ROOT).split("\\s+");
  }

  @Override
  public boolean matches(String name) {
    List<String> words = NameUtil.splitWords(name);
    for (String patternWord : myPatternWords) {
      if (patternWord.isEmpty()) continue;
      boolean found = false;
      for (String word : words) {
        if (word.toLowerCase(Locale.ROOT).startsWith(patternWord)) {
          found = true;
          break;
        }
      }
      if (!found) return false;
    }
    return true;
  }
}
