// Stand-in for the host platform's VirtualFile: a file of the local file system, by path.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.UserDataHolderBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class VirtualFile extends UserDataHolderBase {
  public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];

  private static final com.intellij.openapi.util.Key<Charset> CHARSET_KEY = com.intellij.openapi.util.Key.create("CHARSET");

  private final Path myPath;

  protected VirtualFile(Path path) {
    myPath = path.toAbsolutePath().normalize();
  }

  public String getPath() {
    return myPath.toString().replace(File.separatorChar, '/');
  }

  public String getUrl() {
    return "file://" + getPath();
  }

  public String getName() {
    final Path name = myPath.getFileName();
    return name == null ? "/" : name.toString();
  }

  public CharSequence getNameSequence() {
    return getName();
  }

  public String getNameWithoutExtension() {
    final String name = getName();
    final int dot = name.lastIndexOf('.');
    return dot <= 0 ? name : name.substring(0, dot);
  }

  public String getExtension() {
    final String name = getName();
    final int dot = name.lastIndexOf('.');
    return dot < 0 ? null : name.substring(dot + 1);
  }

  public VirtualFile getParent() {
    final Path parent = myPath.getParent();
    return parent == null ? null : new VirtualFile(parent);
  }

  public VirtualFileSystem getFileSystem() {
    return LocalFileSystem.getInstance();
  }

  public boolean isDirectory() {
    return Files.isDirectory(myPath);
  }

  public boolean exists() {
    return Files.exists(myPath);
  }

  public boolean isValid() {
    return exists();
  }

  public boolean isWritable() {
    return Files.isWritable(myPath);
  }

  public boolean is(VFileProperty property) {
    return property == VFileProperty.SYMLINK && Files.isSymbolicLink(myPath);
  }

  public VirtualFile[] getChildren() {
    if (!isDirectory()) return EMPTY_ARRAY;
    final List<VirtualFile> result = new ArrayList<>();
    try (Stream<Path> children = Files.list(myPath)) {
      children.sorted().forEach(p -> result.add(new VirtualFile(p)));
    }
    catch (IOException e) {
      return EMPTY_ARRAY;
    }
    return result.toArray(EMPTY_ARRAY);
  }

  public VirtualFile findChild(String name) {
    final Path child = myPath.resolve(name);
    return Files.exists(child) ? new VirtualFile(child) : null;
  }

  public VirtualFile findFileByRelativePath(String relativePath) {
    final Path child = myPath.resolve(relativePath).normalize();
    return Files.exists(child) ? new VirtualFile(child) : null;
  }

  public Path toNioPath() {
    return myPath;
  }

  public long getLength() {
    try {
      return Files.size(myPath);
    }
    catch (IOException e) {
      return 0;
    }
  }

  public long getTimeStamp() {
    return myPath.toFile().lastModified();
  }

  public long getModificationStamp() {
    return getTimeStamp();
  }

  public Charset getCharset() {
    final Charset charset = getUserData(CHARSET_KEY);
    return charset != null ? charset : StandardCharsets.UTF_8;
  }

  public void setCharset(Charset charset) {
    putUserData(CHARSET_KEY, charset);
  }

  public void setCharset(Charset charset, Runnable whenChanged) {
    setCharset(charset);
    if (whenChanged != null) whenChanged.run();
  }

  public byte[] contentsToByteArray() throws IOException {
    return Files.readAllBytes(myPath);
  }

  public InputStream getInputStream() throws IOException {
    return Files.newInputStream(myPath);
  }

  public OutputStream getOutputStream(Object requestor) throws IOException {
    return Files.newOutputStream(myPath);
  }

  public void setBinaryContent(byte[] content) throws IOException {
    Files.write(myPath, content);
  }

  /**
   * Writes the content; a time stamp other than -1 becomes the file's modification time.
   */
  public void setBinaryContent(byte[] content, long newModificationStamp, long newTimeStamp) throws IOException {
    Files.write(myPath, content);
    if (newTimeStamp != -1) {
      Files.setLastModifiedTime(myPath, java.nio.file.attribute.FileTime.fromMillis(newTimeStamp));
    }
  }

  public void refresh(boolean asynchronous, boolean recursive) {
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VirtualFile && myPath.equals(((VirtualFile)o).myPath);
  }

  @Override
  public int hashCode() {
    return myPath.hashCode();
  }

  @Override
  public String toString() {
    return getUrl();
  }
}
