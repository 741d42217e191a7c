// Stand-in for the host platform's RemoteFile: a path on a machine of a given OS family, joined with that OS's separator.
package com.intellij.remote;

public final class RemoteFile {
  private final String myPath;
  private final boolean myWin;

  private RemoteFile(String path, boolean isWin) {
    myPath = path;
    myWin = isWin;
  }

  public static RemoteFile createRemoteFile(String path, boolean isWindows) {
    return new RemoteFile(path, isWindows);
  }

  public static RemoteFile createRemoteFile(String parent, String child, boolean isWindows) {
    String separator = isWindows ? "\\" : "/";
    String path = parent.endsWith(separator) || parent.endsWith("/") ? parent + child : parent + separator + child;
    return new RemoteFile(path, isWindows);
  }

  public String getPath() {
    return myPath;
  }

  public String getName() {
    int index = Math.max(myPath.lastIndexOf('/'), myPath.lastIndexOf('\\'));
    return myPath.substring(index + 1);
  }

  public boolean isWin() {
    return myWin;
  }
}
