/*
 * Parses a declaration dictionary whose point is Xcode.XCSpecProvider into a domain and a list of
 * spec file paths. Each file entry's name is joined to pluginPath, so names are read relative to
 * the plugin directory. A wrong point or a file entry without a name throws InvalidSpecException.
 */
package com.jetbrains.cidr.xcode.xcspec;

import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.InvalidSpecException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class XCSpecProvider {
  public static final String XCODE_EP_NAME = "Xcode.XCSpecProvider";

  @NotNull
  private String myDomain;
  @NotNull
  private List<String> myFiles;

  public XCSpecProvider(@NotNull Dictionary dict, @NotNull String pluginPath) throws InvalidSpecException {
    if (!XCODE_EP_NAME.equals(dict.getString("point"))) {
      throw new InvalidSpecException("unexpected plist format: " + dict);
    }

    // A missing or empty domain falls back to XCSpecFile.DEFAULT_DOMAIN instead of failing, while
    // a domain made only of spaces is kept as it is.
    myDomain = dict.getString("domain", "");
    if (myDomain.isEmpty()) {
      myDomain = XCSpecFile.DEFAULT_DOMAIN;
    }

    myFiles = new ArrayList<>();
    //noinspection unchecked
    for (Dictionary file : dict.getAttributeList("file", Dictionary.class, Collections.<Dictionary>emptyList())) {
      final String name = file.getString("name");
      if (name != null) {
        // For example, pluginPath /p and name x.xcspec give /p/x.xcspec, with no path
        // normalisation.
        myFiles.add(pluginPath + "/" + name);
      }
      else {
        throw new InvalidSpecException("unexpected plist format: " + dict);
      }
    }
  }

  @NotNull
  public String getDomain() {
    return myDomain;
  }

  @NotNull
  public List<String> getFiles() {
    return myFiles;
  }
}
