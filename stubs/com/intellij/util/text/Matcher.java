// Stand-in for the host platform's Matcher: whether a name matches a typed pattern.
package com.intellij.util.text;

public interface Matcher {
  boolean matches(String name);
}
