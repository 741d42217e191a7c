// Stand-in for the host platform's ParametersListUtil: splits a command-line string into arguments
// (white space separates, double quotes group; with keepQuotes the quotes stay in the argument).
package com.intellij.util.execution;

import java.util.ArrayList;
import java.util.List;

public final class ParametersListUtil {
  public static List<String> parse(String parameterString) {
    return parse(parameterString, false);
  }

  public static List<String> parse(String parameterString, boolean keepQuotes) {
    List<String> result = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean inQuotes = false;
    boolean started = false;
    for (char c : parameterString.toCharArray()) {
      // A backslash is an ordinary character here, so \" still toggles quoting; the platform's
      // parser reads \" as a literal quote instead.
      if (c == '"') {
        inQuotes = !inQuotes;
        started = true;
        if (keepQuotes) current.append(c);
      }
      else if (Character.isWhitespace(c) && !inQuotes) {
        if (started) result.add(current.toString());
        current.setLength(0);
        started = false;
      }
      else {
        current.append(c);
        started = true;
      }
    }
    if (started) result.add(current.toString());
    return result;
  }

  public static String join(List<String> parameters) {
    StringBuilder sb = new StringBuilder();
    for (String p : parameters) {
      if (sb.length() > 0) sb.append(' ');
      sb.append(p.isEmpty() || p.chars().anyMatch(Character::isWhitespace) ? '"' + p + '"' : p);
    }
    return sb.toString();
  }
}
