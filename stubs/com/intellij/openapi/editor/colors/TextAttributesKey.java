// Stand-in for the host platform's TextAttributesKey: the name under which a colour scheme keeps some text attributes;
// one key per external name.
package com.intellij.openapi.editor.colors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TextAttributesKey implements Comparable<TextAttributesKey> {
  private static final Map<String, TextAttributesKey> ourRegistry = new ConcurrentHashMap<>();

  private final String myExternalName;

  private TextAttributesKey(String externalName) {
    myExternalName = externalName;
  }

  public static TextAttributesKey createTextAttributesKey(String externalName) {
    return ourRegistry.computeIfAbsent(externalName, TextAttributesKey::new);
  }

  /** The key of this name if one was created, else null. */
  public static TextAttributesKey find(String externalName) {
    return ourRegistry.get(externalName);
  }

  public String getExternalName() {
    return myExternalName;
  }

  @Override
  public int compareTo(TextAttributesKey o) {
    return myExternalName.compareTo(o.myExternalName);
  }

  @Override
  public String toString() {
    return myExternalName;
  }
}
