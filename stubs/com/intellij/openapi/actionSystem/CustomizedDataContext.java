// Stand-in for the host platform's CustomizedDataContext: a data context that answers the values a snapshot put first, then its parent's.
package com.intellij.openapi.actionSystem;

import java.util.HashMap;
import java.util.Map;

public final class CustomizedDataContext implements DataContext {
  /** Puts the values of a snapshot into a sink. */
  public interface DataSnapshotProvider {
    void dataSnapshot(DataSink sink);
  }

  private final DataContext parent;
  private final Map<String, Object> values = new HashMap<>();

  private CustomizedDataContext(DataContext parent) {
    this.parent = parent;
  }

  /** [parent] with the values [provider] puts over it. */
  public static DataContext withSnapshot(DataContext parent, DataSnapshotProvider provider) {
    CustomizedDataContext context = new CustomizedDataContext(parent);
    provider.dataSnapshot(new DataSink() {
      @Override
      public <T> void set(DataKey<T> key, T data) {
        if (data != null) context.values.put(key.getName(), data);
      }
    });
    return context;
  }

  @Override
  public Object getData(String dataId) {
    Object value = values.get(dataId);
    return value != null ? value : parent.getData(dataId);
  }
}
