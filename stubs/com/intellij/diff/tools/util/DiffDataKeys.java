// Stand-in for the host platform's DiffDataKeys: data keys of the diff viewer.
package com.intellij.diff.tools.util;

import com.intellij.openapi.actionSystem.DataKey;

public interface DiffDataKeys {
  DataKey<Object> DIFF_CONTEXT = DataKey.create("diff_context");
}
