/*
 * Parses a pbxproj stored as an XML plist, building on XMLPlistDriverImpl's generic reading and
 * overriding its dictionary and basic-value hooks. readDict tracks nesting depth, so that in a
 * project file each dictionary directly inside the top-level objects entry becomes a PBXObject
 * keyed by its id. Objects collect in a private map until parseFile has linked references with
 * NSPbxParser.initObjectReferences, and only then are they copied into the caller's map.
 */
package com.jetbrains.cidr.xcode.pbxproj;

import com.intellij.util.JdomKt;
import com.jetbrains.cidr.xcode.model.PBXDictionary;
import com.jetbrains.cidr.xcode.model.PBXObject;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.plist.XMLPlistDriverImpl;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// parser for pbx files, which are xml plists
final class XMLPbxParser extends XMLPlistDriverImpl<PBXDictionary> {
  /**
   * For user files the objects section is never treated specially, so their dictionaries stay
   * plain PBXDictionary values.
   */
  private final boolean isPbxUserFile;
  private final CharSequence myText;
  private final PBXProjectFile myProjectFile;
  private final LinkedHashMap<PbxId, PBXObject> myFinalObjectsMap;
  private int myDepth = 0;
  private boolean isReadingObjectsSection = false;
  /**
   * Objects are collected here first, so the caller's map gets nothing if reading throws before
   * the copy.
   */
  private final LinkedHashMap<PbxId, PBXObject> myObjectsMap = PBXProjectFile.createObjectsMap();

  XMLPbxParser(CharSequence text, boolean isPbxUserFile, PBXProjectFile projectFile, final LinkedHashMap<PbxId, PBXObject> objectsMap) {
    this.isPbxUserFile = isPbxUserFile;
    myText = text;
    myProjectFile = projectFile;
    myFinalObjectsMap = objectsMap;
  }

  @NotNull
  public PBXDictionary parseFile() throws IOException, IllegalStateException {

    PBXDictionary root = doRead(new ElementLoader() {
      @Override
      @NotNull
      public Element loadElement() throws JDOMException, IOException {
        return JdomKt.loadElementAndKeepBoundaryWhitespace(myText);
      }
    });
    NSPbxParser.initObjectReferences(root, myProjectFile, myObjectsMap);

    myFinalObjectsMap.putAll(myObjectsMap);

    return root;
  }

  @NotNull
  @Override
  protected PBXDictionary createDict() {
    return new PBXDictionary(myProjectFile);
  }

  @Override
  @NotNull
  protected PBXDictionary readDict(@NotNull String key, @NotNull Element dictElement) {
    // Depth 1 is the root dictionary, depth 2 its direct entries, and depth 3 the entries inside
    // those; arrays do not change the count.
    myDepth++;

    // Only the call that switched the flag on switches it off, so the nested object dictionaries
    // read at depth 3 leave it set for their siblings.
    boolean saveIsReadingObjectsSection = false;
    if (!isPbxUserFile && myDepth == 2 && "objects".equals(key)) {
      saveIsReadingObjectsSection = true;
      isReadingObjectsSection = true;
    }

    PBXDictionary result = super.readDict(key, dictElement);

    if (myDepth == 3 && isReadingObjectsSection) {
      // Within the objects dictionary, the key of each depth-3 entry is the object's id, and the
      // dictionary's own content decides its kind.
      result = NSPbxParser.convertToObject(result, PbxId.fromString(key), PBXObject.getKind(result), myProjectFile, myObjectsMap);
    }

    if (saveIsReadingObjectsSection) {
      isReadingObjectsSection = false;
    }
    myDepth--;

    return result;
  }

  @Override
  @Nullable
  protected Object readBasicValue(@NotNull String type, @NotNull Element valueElement) {
    Object value = super.readBasicValue(type, valueElement);
    return value == null ? null : value.toString(); // basic values are kept as strings
  }
}
