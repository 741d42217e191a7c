// Stand-in for the host platform's NameUtil: name matchers for typed patterns. A pattern matches a name when its
// letters are found in order, each either following the previous matched letter or starting a word of the name
// (camel humps: "rbs" matches "RebuildSolution"); a leading '*' lets the match start anywhere, otherwise it
// starts at the first word.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.util.TextRange;

import java.util.ArrayList;
import java.util.List;

public final class NameUtil {
  private NameUtil() {
  }

  public enum MatchingCaseSensitivity {NONE, FIRST_LETTER, ALL}

  /** The matcher of [pattern]; it also tells the parts of a name it hits (a run of letters that follow on is one part). */
  public static MinusculeMatcher buildMatcher(String pattern, MatchingCaseSensitivity sensitivity) {
    boolean anywhere = pattern.startsWith("*");
    String stripped = anywhere ? pattern.substring(1) : pattern;
    String trimmed = stripped.replace(" ", "");
    return new MinusculeMatcher() {
      @Override
      public String getPattern() {
        return pattern;
      }

      @Override
      public List<TextRange> matchingFragments(String name) {
        if (trimmed.isEmpty()) return new ArrayList<>();
        for (int start = 0; start < name.length(); start++) {
          if (!anywhere && start > 0) break;
          List<Integer> hits = new ArrayList<>();
          if (matchFrom(trimmed, 0, name, start, sensitivity, true, hits)) return toFragments(hits);
        }
        return null;
      }

      @Override
      public int matchingDegree(String name, boolean valueStartCaseMatch, List<TextRange> fragments) {
        if (fragments == null) return Integer.MIN_VALUE;
        if (fragments.isEmpty()) return 0;
        // fewer parts, an earlier start and parts that start words rank higher
        int degree = 1000 - 100 * fragments.size() - fragments.get(0).getStartOffset();
        for (TextRange fragment : fragments) {
          if (isWordStart(name, fragment.getStartOffset())) degree += 50;
        }
        return degree;
      }
    };
  }

  private static List<TextRange> toFragments(List<Integer> hits) {
    List<TextRange> fragments = new ArrayList<>();
    for (int hit : hits) {
      TextRange last = fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
      if (last != null && last.getEndOffset() == hit) fragments.set(fragments.size() - 1, new TextRange(last.getStartOffset(), hit + 1));
      else fragments.add(new TextRange(hit, hit + 1));
    }
    return fragments;
  }

  /** Like the matching below, recording in [hits] the offsets of the name's letters the pattern's letters took. */
  private static boolean matchFrom(String pattern, int p, String name, int n, MatchingCaseSensitivity sensitivity, boolean first, List<Integer> hits) {
    if (p == pattern.length()) return true;
    if (n >= name.length()) return false;
    if (!same(pattern.charAt(p), name.charAt(n), sensitivity == MatchingCaseSensitivity.ALL || (first && sensitivity == MatchingCaseSensitivity.FIRST_LETTER))) return false;
    hits.add(n);
    if (matchFrom(pattern, p + 1, name, n + 1, sensitivity, false, hits)) return true;
    for (int next = n + 2; next < name.length(); next++) {
      if (isWordStart(name, next) && matchFrom(pattern, p + 1, name, next, sensitivity, false, hits)) return true;
    }
    hits.remove(hits.size() - 1);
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

  /** A matcher of [pattern] to be built: case-insensitive unless set otherwise. */
  public static MatcherBuilder buildMatcher(String pattern) {
    return new MatcherBuilder(pattern);
  }

  public static final class MatcherBuilder {
    private final String pattern;
    private MatchingCaseSensitivity sensitivity = MatchingCaseSensitivity.NONE;

    private MatcherBuilder(String pattern) {
      this.pattern = pattern;
    }

    public MatcherBuilder withCaseSensitivity(MatchingCaseSensitivity sensitivity) {
      this.sensitivity = sensitivity;
      return this;
    }

    public MinusculeMatcher build() {
      return buildMatcher(pattern, sensitivity);
    }
  }
}
