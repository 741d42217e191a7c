// Stand-in for the host platform's Url: a web address to which query parameters can be added.
package com.intellij.util;

import java.util.Map;

public interface Url {
  Url addParameters(Map<String, String> parameters);

  String toExternalForm();
}
