// Stand-in for the host platform's ResourceRegistrar: maps a schema URL to a resource of a class
// loader.
package com.intellij.javaee;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class ResourceRegistrar {
  private final Map<String, URL> myResources = new LinkedHashMap<>();

  public void addStdResource(String url, String path, ClassLoader loader) {
    final URL resource = loader.getResource(path);
    if (resource != null) myResources.put(url, resource);
  }

  public URL getResource(String url) {
    return myResources.get(url);
  }
}
