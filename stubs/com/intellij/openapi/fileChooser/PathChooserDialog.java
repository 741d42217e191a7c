// Stand-in for the host platform's PathChooserDialog: a chooser handing the chosen files to a callback.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.function.Consumer;

public interface PathChooserDialog {
  void choose(VirtualFile toSelect, Consumer<? super List<VirtualFile>> callback);
}
