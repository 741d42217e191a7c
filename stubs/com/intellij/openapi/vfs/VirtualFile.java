// Stand-in for the host platform's VirtualFile: a file or folder of a file system, with user data.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.UserDataHolderBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public abstract class VirtualFile extends UserDataHolderBase {
  public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];
  public static final String PROP_NAME = "name";
  public static final String PROP_WRITABLE = "writable";

  public abstract String getName();

  public com.intellij.openapi.fileTypes.FileType getFileType() {
    return com.intellij.openapi.fileTypes.FileTypeManager.getInstance().getFileTypeByFileName(getName());
  }

  public abstract VirtualFileSystem getFileSystem();

  /** The path with '/' separators. */
  public abstract String getPath();

  public abstract boolean isWritable();

  public abstract boolean isDirectory();

  public abstract boolean isValid();

  public abstract VirtualFile getParent();

  public abstract VirtualFile[] getChildren();

  public abstract byte[] contentsToByteArray() throws IOException;

  public abstract InputStream getInputStream() throws IOException;

  public abstract OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) throws IOException;

  public abstract long getTimeStamp();

  public abstract long getLength();

  public abstract long getModificationStamp();

  public abstract void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable);

  public void refresh(boolean asynchronous, boolean recursive) {
    refresh(asynchronous, recursive, null);
  }

  public String getUrl() {
    return getFileSystem().getProtocol() + "://" + getPath();
  }

  public String getPresentableUrl() {
    return getPath();
  }

  public String getCanonicalPath() {
    return getPath();
  }

  public boolean exists() {
    return isValid();
  }

  public String getExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? null : name.substring(dot + 1);
  }

  public String getNameWithoutExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }

  public boolean isInLocalFileSystem() {
    return false;
  }

  public Charset getCharset() {
    Charset charset = getUserData(CHARSET_KEY);
    // With nothing set, this stub gives UTF-8; the platform falls back to the encoding registry's
    // default charset instead.
    return charset == null ? StandardCharsets.UTF_8 : charset;
  }

  private byte[] myBOM;

  /** The byte order mark the file's content starts with, if any. */
  public byte[] getBOM() {
    return myBOM;
  }

  public void setBOM(byte[] bom) {
    myBOM = bom;
  }

  public Path toNioPath() {
    return Path.of(getPath());
  }

  public VirtualFile findChild(String name) {
    for (VirtualFile child : getChildren()) {
      if (child.getName().equals(name)) return child;
    }
    return null;
  }

  /** The file at [relPath] under this one ('/' separated, ".." allowed), or null. */
  public VirtualFile findFileByRelativePath(String relPath) {
    VirtualFile file = this;
    for (String part : relPath.split("/")) {
      if (part.isEmpty() || part.equals(".")) continue;
      file = part.equals("..") ? file.getParent() : file.findChild(part);
      if (file == null) return null;
    }
    return file;
  }

  public void setBinaryContent(byte[] content) throws IOException {
    try (OutputStream out = getOutputStream(this, -1, -1)) {
      out.write(content);
    }
  }

  public abstract VirtualFile createChildData(Object requestor, String name) throws IOException;

  public abstract VirtualFile createChildDirectory(Object requestor, String name) throws IOException;

  public abstract void rename(Object requestor, String newName) throws IOException;

  public abstract void delete(Object requestor) throws IOException;

  public abstract void move(Object requestor, VirtualFile newParent) throws IOException;

  public abstract VirtualFile copy(Object requestor, VirtualFile newParent, String copyName) throws IOException;

  /** Two virtual files are equal when they name the same path of the same file system. */
  @Override
  public boolean equals(Object o) {
    // The platform compares virtual files by identity; this stub also counts two different objects
    // for the same path and file system as equal.
    return o instanceof VirtualFile && getFileSystem() == ((VirtualFile)o).getFileSystem() && getPath().equals(((VirtualFile)o).getPath());
  }

  @Override
  public int hashCode() {
    return getPath().hashCode();
  }

  @Override
  public String toString() {
    return "VirtualFile: " + getPresentableUrl();
  }


  private static final com.intellij.openapi.util.Key<Charset> CHARSET_KEY = com.intellij.openapi.util.Key.create("CHARSET");

  public CharSequence getNameSequence() {
    return getName();
  }

  public boolean is(VFileProperty property) {
    // Only SYMLINK is answered here; HIDDEN and SPECIAL always give false, even where the
    // platform's local files report them.
    return property == VFileProperty.SYMLINK && isInLocalFileSystem() && Files.isSymbolicLink(toNioPath());
  }

  public void setCharset(Charset charset) {
    putUserData(CHARSET_KEY, charset);
  }

  public void setCharset(Charset charset, Runnable whenChanged) {
    setCharset(charset);
    // The runnable runs here even when the charset did not change; the platform runs it only when
    // the old and new charsets differ.
    if (whenChanged != null) whenChanged.run();
  }

  public OutputStream getOutputStream(Object requestor) throws IOException {
    return getOutputStream(requestor, -1, -1);
  }

  /**
   * Writes the content; a time stamp other than -1 becomes the file's modification time.
   */
  public void setBinaryContent(byte[] content, long newModificationStamp, long newTimeStamp) throws IOException {
    try (OutputStream out = getOutputStream(this, newModificationStamp, newTimeStamp)) {
      out.write(content);
    }
    if (newTimeStamp != -1 && isInLocalFileSystem()) {
      Files.setLastModifiedTime(toNioPath(), java.nio.file.attribute.FileTime.fromMillis(newTimeStamp));
    }
  }
}
