// Stand-in for the host platform's NameUtil: name matchers for typed patterns. A pattern matches a name when its
// letters are found in order, each either following the previous matched letter or starting a word of the name
// (camel humps: "rbs" matches "RebuildSolution"); a leading '*' lets the match start anywhere, otherwise it
// starts at the first word.
package com.intellij.psi.codeStyle;

import com.intellij.util.text.Matcher;

import java.util.ArrayList;
import java.util.List;

public final class NameUtil {
  private NameUtil() {
  }

  public enum MatchingCaseSensitivity {NONE, FIRST_LETTER, ALL}

  public static Matcher buildMatcher(String pattern, MatchingCaseSensitivity sensitivity) {
    boolean anywhere = pattern.startsWith("*");
    String stripped = anywhere ? pattern.substring(1) : pattern;
    String trimmed = stripped.replace(" ", "");
    return name -> {
      if (trimmed.isEmpty()) return true;
      for (int start = 0; start < name.length(); start++) {
        if (!anywhere && start > 0) break;
        if (matchFrom(trimmed, 0, name, start, sensitivity, true)) return true;
      }
      return false;
    };
  }

  private static boolean matchFrom(String pattern, int p, String name, int n, MatchingCaseSensitivity sensitivity, boolean first) {
    if (p == pattern.length()) return true;
    if (n >= name.length()) return false;
    if (!same(pattern.charAt(p), name.charAt(n), sensitivity == MatchingCaseSensitivity.ALL || (first && sensitivity == MatchingCaseSensitivity.FIRST_LETTER))) return false;
    // the next pattern letter follows on directly, or starts a later word
    if (matchFrom(pattern, p + 1, name, n + 1, sensitivity, false)) return true;
    for (int next = n + 2; next < name.length(); next++) {
      if (isWordStart(name, next) && matchFrom(pattern, p + 1, name, next, sensitivity, false)) return true;
    }
    return false;
  }

  private static boolean same(char a, char b, boolean caseSensitive) {
    return caseSensitive ? a == b : Character.toLowerCase(a) == Character.toLowerCase(b);
  }

  private static boolean isWordStart(String name, int i) {
    if (i == 0) return true;
    char c = name.charAt(i);
    char prev = name.charAt(i - 1);
    if (!Character.isLetterOrDigit(prev)) return Character.isLetterOrDigit(c);
    return Character.isUpperCase(c) && !Character.isUpperCase(prev) || Character.isDigit(c) && !Character.isDigit(prev);
  }

  /** The words of a name: split at non-letters and camel humps. */
  public static List<String> splitWords(String name) {
    List<String> words = new ArrayList<>();
    int start = -1;
    for (int i = 0; i <= name.length(); i++) {
      boolean boundary = i == name.length() || !Character.isLetterOrDigit(name.charAt(i)) || (start >= 0 && isWordStart(name, i));
      if (boundary && start >= 0) {
        words.add(name.substring(start, i));
        start = -1;
      }
      if (i < name.length() && Character.isLetterOrDigit(name.charAt(i)) && start < 0) start = i;
    }
    return words;
  }
}
