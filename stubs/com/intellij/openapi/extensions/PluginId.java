// Stand-in for the host platform's PluginId: a plug-in's id.
package com.intellij.openapi.extensions;

import java.util.concurrent.ConcurrentHashMap;

public final class PluginId implements Comparable<PluginId> {
  private static final ConcurrentHashMap<String, PluginId> ourIds = new ConcurrentHashMap<>();
  private final String myId;

  private PluginId(String id) {
    myId = id;
  }

  public static PluginId getId(String id) {
    return ourIds.computeIfAbsent(id, PluginId::new);
  }

  public static PluginId findId(String id) {
    return ourIds.get(id);
  }

  public String getIdString() {
    return myId;
  }

  @Override
  public int compareTo(PluginId o) {
    return myId.compareTo(o.myId);
  }

  @Override
  public String toString() {
    return myId;
  }
}
