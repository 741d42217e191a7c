// Stand-in for the host platform's VfsUtilCore.
package com.intellij.openapi.vfs;

import java.io.File;

public class VfsUtilCore {
  public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
    VirtualFile current = strict ? file.getParent() : file;
    while (current != null) {
      if (current.equals(ancestor)) return true;
      current = current.getParent();
    }
    return false;
  }

  public static boolean isAncestor(File ancestor, File file, boolean strict) {
    java.nio.file.Path a = ancestor.toPath().toAbsolutePath().normalize();
    java.nio.file.Path current = file.toPath().toAbsolutePath().normalize();
    if (strict) current = current.getParent();
    while (current != null) {
      if (current.equals(a)) return true;
      current = current.getParent();
    }
    return false;
  }

  public static File virtualToIoFile(VirtualFile file) {
    return file.toNioPath().toFile();
  }

  public static <T> VirtualFileVisitor.Result visitChildrenRecursively(VirtualFile file, VirtualFileVisitor<T> visitor) {
    final VirtualFileVisitor.Result result = visitor.visitFileEx(file);
    if (!result.skipChildren && file.isDirectory()) {
      for (VirtualFile child : file.getChildren()) {
        visitChildrenRecursively(child, visitor);
      }
      visitor.afterChildrenVisited(file);
    }
    return result;
  }

  public static String getRelativePath(VirtualFile file, VirtualFile ancestor, char separator) {
    if (!isAncestor(ancestor, file, false)) return null;
    final String rel = ancestor.toNioPath().relativize(file.toNioPath()).toString();
    return rel.replace(File.separatorChar, separator);
  }
}
