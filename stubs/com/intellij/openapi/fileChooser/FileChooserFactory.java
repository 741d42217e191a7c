// Stand-in for the host platform's FileChooserFactory: in this headless host a file dialog prints its title,
// what it accepts and the folder it starts in, and reads the chosen paths as a typed line (several separated
// by ';', relative ones taken from the starting folder; an empty line cancels).
package com.intellij.openapi.fileChooser;

import com.intellij.idea.HostConsole;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;

import java.awt.Component;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class FileChooserFactory {
  private static final FileChooserFactory ourInstance = new FileChooserFactory();

  public static FileChooserFactory getInstance() {
    return ourInstance;
  }

  public FileChooserDialog createFileChooser(FileChooserDescriptor descriptor, Project project, Component parent) {
    return (p, toSelect) -> ask(descriptor, toSelect.length > 0 ? toSelect[0] : null).toArray(VirtualFile.EMPTY_ARRAY);
  }

  public PathChooserDialog createPathChooser(FileChooserDescriptor descriptor, Project project, Component parent) {
    return (toSelect, callback) -> {
      List<VirtualFile> chosen = ask(descriptor, toSelect);
      if (!chosen.isEmpty()) callback.accept(chosen);
    };
  }

  public FileSaverDialog createSaveFileDialog(FileSaverDescriptor descriptor, Project project) {
    return (baseDir, filename) -> {
      HostConsole.getOutput().println("[" + descriptor.getTitle() + "] save as " + filename + " in " + (baseDir == null ? "?" : baseDir.getPath())
                                      + (descriptor.getFileExtensions().isEmpty() ? "" : " " + descriptor.getFileExtensions()));
      List<String> extensions = descriptor.getFileExtensions();
      while (true) {
        String line = HostConsole.ask("path (empty line cancels): ");
        if (line == null || line.isBlank()) return null;
        Path path = resolve(baseDir, line.trim());
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // a name without an extension gets the first one the dialog saves as; one with another extension is refused
        if (!extensions.isEmpty() && dot < 0) path = path.resolveSibling(name + "." + extensions.get(0));
        else if (!extensions.isEmpty() && !extensions.contains(name.substring(dot + 1))) {
          HostConsole.getOutput().println("Can't save as " + name + ": not a ." + String.join(", .", extensions) + " file");
          continue;
        }
        return new VirtualFileWrapper(path.toFile());
      }
    };
  }

  private static Path resolve(VirtualFile baseDir, String typed) {
    Path path = Path.of(typed);
    return (path.isAbsolute() || baseDir == null ? path : Path.of(baseDir.getPath()).resolve(path)).toAbsolutePath().normalize();
  }

  /** Reads paths until every one is acceptable, or the line is empty (cancelled). */
  private static List<VirtualFile> ask(FileChooserDescriptor descriptor, VirtualFile start) {
    String kind = descriptor.isChooseFiles() && descriptor.isChooseFolders() ? "file or folder"
                  : descriptor.isChooseFolders() ? "folder" : "file";
    HostConsole.getOutput().println("[" + descriptor.getTitle() + "] choose " + (descriptor.isChooseMultiple() ? kind + "s" : "a " + kind)
                                    + " in " + (start == null ? "?" : start.getPath()));
    while (true) {
      String line = HostConsole.ask(descriptor.isChooseMultiple() ? "paths separated by ';' (empty line cancels): " : "path (empty line cancels): ");
      if (line == null || line.isBlank()) return List.of();
      List<VirtualFile> chosen = new ArrayList<>();
      String rejected = null;
      for (String typed : line.split(";")) {
        if (typed.isBlank()) continue;
        VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(resolve(start, typed.trim()).toString());
        if (!descriptor.isFileSelectable(file)) {
          rejected = typed.trim();
          break;
        }
        chosen.add(file);
      }
      if (rejected == null && (descriptor.isChooseMultiple() || chosen.size() == 1)) return chosen;
      HostConsole.getOutput().println(rejected != null ? "Can't choose " + rejected : "Choose one " + kind);
    }
  }
}
