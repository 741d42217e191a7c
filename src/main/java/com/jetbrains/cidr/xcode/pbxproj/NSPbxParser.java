/*
 * Parses the brace-and-parenthesis property-list text of a project or user file into a
 * PBXDictionary of nested dictionaries, ArrayLists and strings. Each entry of the root "objects"
 * dictionary (or, for a user file, of the root itself) must be a dictionary and becomes a typed
 * PBXObject keyed by its PbxId. Only after the whole text parses are id strings swapped for
 * ObjectReference values and the collected objects copied into the caller's map, so a parse that
 * throws adds nothing to that map.
 */
package com.jetbrains.cidr.xcode.pbxproj;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.cidr.xcode.SpecParser;
import com.jetbrains.cidr.xcode.SpecParsingException;
import com.jetbrains.cidr.xcode.model.PBXDictionary;
import com.jetbrains.cidr.xcode.model.PBXFactory;
import com.jetbrains.cidr.xcode.model.PBXObject;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class NSPbxParser extends SpecParser {
  private final boolean myPbxuserFile;
  private final PbxLexer myLexer;
  private final PBXProjectFile myFile;
  private final LinkedHashMap<PbxId, PBXObject> myFinalObjectsMap;
  /**
   * Objects gathered during this parse, keyed by id; this is also the set of ids that
   * initObjectReferences accepts.
   */
  private final LinkedHashMap<PbxId, PBXObject> myObjectsMap;
  /**
   * Nesting level of the dictionary being read; it is 1 while the root's attributes are read,
   * which is how the root "objects" key is recognised.
   */
  private int myDepth;

  NSPbxParser(CharSequence buffer, boolean pbxuserFile, PBXProjectFile file, LinkedHashMap<PbxId, PBXObject> objectsMap) {
    myDepth = 0;
    myObjectsMap = PBXProjectFile.createObjectsMap();

    myPbxuserFile = pbxuserFile;
    myLexer = new PbxLexer();
    myLexer.start(buffer);
    myFile = file;
    myFinalObjectsMap = objectsMap;
  }

  public PBXDictionary parseFile() {
    // The lexer may start on whitespace or a comment before the first brace, and nextToken steps
    // past those.
    if (myLexer.getTokenType() != PbxTokenType.LBRACE) {
      myLexer.nextToken();
    }
    final PBXDictionary file = parseDictionary(myPbxuserFile);
    if (myLexer.getTokenType() != null) {
      throw new SpecParsingException("Cannot parse to the end of file");
    }

    initObjectReferences(file, myFile, myObjectsMap);

    myFinalObjectsMap.putAll(myObjectsMap);

    return file;
  }

  /**
   * Returns the value with each string that equals a known object id replaced by an
   * ObjectReference, changing dictionaries and ArrayLists in place. Values under a "name" key stay
   * strings even when they match an id.
   */
  @NotNull
  static Object initObjectReferences(@NotNull Object object, @NotNull PBXProjectFile projectFile, @NotNull Map<PbxId, PBXObject> objects) {
    if (object instanceof String) {
      PbxId id = PbxId.fromString((String)object);
      if (objects.containsKey(id)) {
        return new ObjectReference(id, projectFile);
      }
    } else if (object instanceof PBXDictionary) {
      for (Map.Entry<String, Object> entry : ((PBXDictionary)object).entrySet()) {
        if (!"name".equals(entry.getKey())) {
          entry.setValue(initObjectReferences(entry.getValue(), projectFile, objects));
        }
      }
    } else if (object instanceof ArrayList<?>) {
      @SuppressWarnings("unchecked") ArrayList<Object> list = (ArrayList<Object>)object;
      list.replaceAll(item -> initObjectReferences(item, projectFile, objects));
    }

    return object;
  }

  /**
   * With topLevel set, every attribute is read as an object entry keyed by id. At end of input the
   * null token is not a key type, so parseAttribute throws rather than looping.
   */
  private PBXDictionary parseDictionary(boolean topLevel) {
    expectAndNext(myLexer, PbxTokenType.LBRACE);
    myDepth++;
    final PBXDictionary result = new PBXDictionary(myFile);
    while (myLexer.getTokenType() != PbxTokenType.RBRACE) {
      parseAttribute(result, topLevel);
    }
    myDepth--;
    expectAndNext(myLexer, PbxTokenType.RBRACE);
    return result;
  }

  private void parseAttribute(PBXDictionary target, boolean topLevel) {
    final IElementType type = myLexer.getTokenType();
    PbxId attrId = null;
    if (type != PbxTokenType.VALUE && type != PbxTokenType.STRING_LITERAL) {
      throw error(myLexer, "Object attribute key expected");
    }
    @NonNls String attrName = myLexer.getTokenText();
    if (type == PbxTokenType.STRING_LITERAL) {
      attrName = StringUtil.unescapeStringCharacters(attrName.substring(1, attrName.length() - 1));
    }
    if (topLevel) {
      attrId = PbxId.fromString(attrName);
    }

    myLexer.nextTokenOrComment();
    if (myLexer.getTokenType() == PbxTokenType.COMMENT) {
      if (topLevel) {
        myLexer.getTokenText();
      }
      myLexer.nextToken();
    }

    expectAndNext(myLexer, PbxTokenType.EQ);
    // Only the root "objects" key of a project file makes the nested dictionary object-keyed; a
    // topLevel attribute passes inner=true, so its value must be a dictionary.
    final Object attrValue = parseValue(!myPbxuserFile && myDepth == 1 && "objects".equals(attrName), topLevel);
    expectAndNext(myLexer, PbxTokenType.SEMICOLON);

    Object out = attrValue;

    if (topLevel && attrValue instanceof PBXDictionary) {
      @NonNls final String kind = PBXObject.getKind((PBXDictionary)attrValue);
      final PBXObject newObject = convertToObject((PBXDictionary)attrValue, attrId, kind, myFile, myObjectsMap);
      out = newObject;
    }

    target.setAttribute(attrName, out);
  }

  /**
   * Picks the class from PBXFactory by kind, or uses a plain PBXObject when kind is null, and
   * copies the entries. With an id, it sets the id and puts the object in addTo, replacing any
   * earlier object with that id.
   */
  @NotNull
  public static PBXObject convertToObject(@NotNull PBXDictionary from,
                                          @Nullable PbxId id,
                                          @Nullable @NonNls String kind,
                                          @NotNull PBXProjectFile file,
                                          @NotNull Map<PbxId, PBXObject> addTo) {
    final PBXObject newObject = (kind == null) ? new PBXObject(file) : PBXFactory.createObject(kind, file);
    if (!from.isEmpty()) {
      newObject.putAll(from);
    }

    if (id != null) {
      newObject.setId(id);
      addTo.put(id, newObject);
    }

    return newObject;
  }

  private Object parseValue(boolean forObjects, boolean inner) {
    final IElementType type = myLexer.getTokenType();
    if (type == PbxTokenType.LBRACE) {
      return parseDictionary(forObjects);
    }
    else if (!inner && type == PbxTokenType.LPAR) {
      return parseList();
    }
    else if (!inner && type == PbxTokenType.VALUE) {
      final String val = myLexer.getTokenText();
      myLexer.nextToken();
      return val;
    }
    else if (!inner && type == PbxTokenType.STRING_LITERAL) {
      final String val = myLexer.getTokenText();
      myLexer.nextToken();
      // Strips the enclosing quotes before unescaping; a token too short for substring(1, length -
      // 1) is reported as a parse error.
      try {
        return StringUtil.unescapeStringCharacters(val.substring(1, val.length() - 1));
      }
      catch (StringIndexOutOfBoundsException e) {
        throw error(myLexer, "cannot unescape string: " + val);
      }
    }
    else {
      throw error(myLexer, "Cannot parse value, unexpected token type");
    }
  }

  /**
   * Reads values until ')' and skips a comma after each one if present, so a trailing comma or a
   * missing comma is accepted.
   */
  private Object parseList() {
    expectAndNext(myLexer, PbxTokenType.LPAR);

    final List<Object> result = new ArrayList<>();
    while (myLexer.getTokenType() != PbxTokenType.RPAR) {
      result.add(parseValue(false, false));
      if (myLexer.getTokenType() == PbxTokenType.COMMA) {
        myLexer.nextToken();
      }
    }

    expectAndNext(myLexer, PbxTokenType.RPAR);
    return result;
  }
}
