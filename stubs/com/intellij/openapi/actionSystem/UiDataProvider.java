// Stand-in for the host platform's UiDataProvider: a component that puts its data into a sink when asked.
package com.intellij.openapi.actionSystem;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

public interface UiDataProvider {
  void uiDataSnapshot(DataSink sink);

  /** The data of the nearest provider among the component and its parents, as a context. */
  static DataContext dataContextOf(Component component) {
    for (Component c = component; c != null; c = c.getParent()) {
      if (c instanceof UiDataProvider) {
        Map<String, Object> data = new HashMap<>();
        ((UiDataProvider)c).uiDataSnapshot(new DataSink() {
          @Override
          public <T> void set(DataKey<T> key, T value) {
            data.put(key.getName(), value);
          }
        });
        return data::get;
      }
    }
    return DataContext.EMPTY_CONTEXT;
  }
}
