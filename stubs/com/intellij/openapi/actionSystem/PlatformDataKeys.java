// Stand-in for the host platform's PlatformDataKeys: data keys of the platform's UI.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.wm.ToolWindow;

public class PlatformDataKeys extends CommonDataKeys {
  public static final DataKey<ToolWindow> TOOL_WINDOW = DataKey.create("TOOL_WINDOW");
  public static final DataKey<com.intellij.ide.CopyProvider> COPY_PROVIDER = DataKey.create("copyProvider");
  public static final DataKey<java.awt.Component> CONTEXT_COMPONENT = DataKey.create("contextComponent");
}
