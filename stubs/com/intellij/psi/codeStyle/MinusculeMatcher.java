// Stand-in for the host platform's MinusculeMatcher: matches a typed pattern against names, telling which parts of a
// name it hit and how well.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.util.TextRange;

import java.util.List;

public abstract class MinusculeMatcher implements com.intellij.util.text.Matcher {
  public abstract String getPattern();

  /** The parts of [name] the pattern hits, in order; null when it does not match. */
  public abstract List<TextRange> matchingFragments(String name);

  /** How well the pattern matches [name] with [fragments]: higher is better. */
  public abstract int matchingDegree(String name, boolean valueStartCaseMatch, List<TextRange> fragments);

  @Override
  public boolean matches(String name) {
    return matchingFragments(name) != null;
  }

  /** Whether the match begins at the name's start. */
  public static boolean isStartMatch(Iterable<TextRange> fragments) {
    var iterator = fragments.iterator();
    return iterator.hasNext() && iterator.next().getStartOffset() == 0;
  }

  /** How well the pattern matches [name]: higher is better, Integer.MIN_VALUE when it does not match. */
  public int matchingDegree(String name) {
    return matchingDegree(name, false, matchingFragments(name));
  }
}
