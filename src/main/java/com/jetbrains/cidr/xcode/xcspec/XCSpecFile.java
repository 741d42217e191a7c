/*
 * Identifies a spec file by its path and an optional domain, with value equality so instances can
 * serve as set members or map keys.
 */
package com.jetbrains.cidr.xcode.xcspec;

import com.intellij.openapi.util.io.FileUtil;

import java.nio.file.Path;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XCSpecFile {
  public static final String DEFAULT_DOMAIN = "default";
  @NotNull
  private final Path myPath;
  @Nullable
  private final String myDomain;

  public XCSpecFile(@NotNull Path path, @Nullable String domain) {
    myPath = path;
    myDomain = domain;
  }

  @NotNull
  public Path getPath() {
    return myPath;
  }

  @Nullable
  public String getDomain() {
    return myDomain;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    XCSpecFile file = (XCSpecFile)o;

    // Paths are compared through FileUtil on their string forms, so equality follows the
    // platform's path rules, such as case sensitivity. hashCode uses the matching FileUtil hash,
    // and the two must stay in step.
    if (!FileUtil.pathsEqual(myPath.toString(), file.myPath.toString())) return false;
    if (!Objects.equals(myDomain, file.myDomain)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = FileUtil.pathHashCode(myPath.toString());
    result = 31 * result + (myDomain != null ? myDomain.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // A null domain prints the bare path; otherwise the domain follows in brackets, as in
    // a/b.xcspec [default].
    return myPath + (myDomain != null ? " [" + myDomain + "]" : "");
  }
}
