/*
 * Chooses the parser for a project or user file's text. Text that begins with an XML declaration
 * goes to the XML parser; anything else goes to the brace-style parser, which falls back to XML if
 * it fails.
 */
package com.jetbrains.cidr.xcode.pbxproj;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.model.PBXDictionary;
import com.jetbrains.cidr.xcode.model.PBXObject;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;

public final class PbxReader {
  @NotNull
  public static PBXDictionary readFile(boolean pbxuserFile,
                                       @NotNull CharSequence buffer,
                                       @NotNull PBXProjectFile file,
                                       @NotNull LinkedHashMap<PbxId, PBXObject> objectsMap) throws InvalidSpecException, IOException {
    if (StringUtil.startsWith(buffer, "<?xml")) {
      return new XMLPbxParser(buffer, pbxuserFile, file, objectsMap).parseFile();
    }

    try {
      return new NSPbxParser(buffer, pbxuserFile, file, objectsMap).parseFile();
    }
    catch (InvalidSpecException e) {
      try {
        return new XMLPbxParser(buffer, pbxuserFile, file, objectsMap).parseFile();
      }
      catch (InvalidSpecException e2) {
        XCLog.LOG.info(e2);
        throw e;
      }
    }
  }
}
