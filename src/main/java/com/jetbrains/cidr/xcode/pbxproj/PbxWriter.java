/*
 * Serializes a PBXProjectFile into the old-style text plist layout and collects it in one
 * StringBuilder that getResult returns. write emits the fixed top-level keys, and writeObjects
 * groups every object by kind into sorted, commented sections. Each object then goes through
 * writeObject, writeDictionary, writeProperty and writeValue, which recurse into nested
 * dictionaries, arrays and maps. Text normally passes through writeText, which adds tabs at the
 * start of each line. Those tabs come from the shared indent and indentsToWrite counters, so the
 * increase and decrease calls must bracket nested blocks in matching pairs.
 */
package com.jetbrains.cidr.xcode.pbxproj;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.cidr.xcode.model.PBXObject;
import com.jetbrains.cidr.xcode.model.PBXProject;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;

public final class PbxWriter {
  /**
   * quoteIfNeeded writes a value bare only if it is one or more word characters, dots, slashes or
   * dollar signs; any other character forces quotes.
   */
  public static final Pattern QUOTED_VALUE_PATTERN = Pattern.compile("[\\w\\./$]+");

  /**
   * indent is the current nesting depth, and indentsToWrite is the number of tabs still owed
   * before the next non-newline text on the current line.
   */
  private int indent = 0;
  private int indentsToWrite = 0;

  private final StringBuilder myBuilder = new StringBuilder();

  /**
   * Resetting indentsToWrite here means the next text gets the new depth even when no newline came
   * first, which the first object after a section header relies on.
   */
  private void increaseIndent() {
    ++indent;
    indentsToWrite = indent;
  }

  private void decreaseIndent() {
    --indent;
    indentsToWrite = indent;
  }

  /**
   * append skips the tab logic entirely, so text written through it is never indented and leaves
   * any owed tabs pending.
   */
  private void append(@NonNls String text) {
    myBuilder.append(text);
  }

  /**
   * The tokenizer returns the newlines as tokens, and each newline makes the full indent owed
   * again; with indent 2 at line start, "a\nb" becomes two tabs, "a", newline, two tabs, "b".
   */
  private void writeText(@NonNls String text) {
    final StringTokenizer tokenizer = new StringTokenizer(text, "\n", true);
    while (tokenizer.hasMoreTokens()) {
      final String token = tokenizer.nextToken();

      if ("\n".equals(token)) {
        indentsToWrite = indent;
      }
      else {
        for (int i = 0; i < indentsToWrite; ++i) {
          append("\t");
        }
        indentsToWrite = 0;
      }

      append(token);
    }
  }

  public String getResult() {
    return myBuilder.toString();
  }

  public void write(PBXProjectFile target) {
    writeText("// !$*UTF8*$!\n");
    writeText("{\n");
    increaseIndent();

    writeText("archiveVersion = " + target.getArchiveVersion() + ";\n");
    writeText("classes = {\n};\n");
    writeText("objectVersion = " + target.getObjectVersion() + ";\n");

    writeText("objects = {\n");
    writeObjects(target);
    writeText("};\n");

    writeText("rootObject = " + formatObjectRef(target.getProjectObject(), false) + ";\n");
    decreaseIndent();
    writeText("}\n");
  }

  private static @NonNls String formatObjectRef(PBXObject object, boolean omitComment) {
    final String comment = omitComment ? null : object.getComment();
    return quoteIfNeeded(object.getId()
                           .asString()) + (comment == null ? "" : " /* " + comment + " */");
  }

  private void writeObjects(PBXProjectFile target) {
    final MultiMap<String, PBXObject> objectsBySection = new MultiMap<>();
    for (PBXObject object : target.getObjects()) {
      final String kind = object.getKind();
      if (kind == null) {
        // An object without a kind cannot be placed in any section, so the whole write fails
        // instead of silently dropping it.
        throw new RuntimeException("Unknown object: " + object.getDebugString());
      }
      objectsBySection.putValue(kind, object);
    }

    // Sections come out in alphabetical order of kind, and the objects inside each section in
    // PBXObject.ID_COMPARATOR order, so the output does not depend on the model's iteration order.
    final List<String> sectionNames = new ArrayList<>(objectsBySection.keySet());
    Collections.sort(sectionNames);
    for (@NonNls String section : sectionNames) {
      // Section markers go through append, so they start at column zero and do not use up the tabs
      // owed to the following object.
      append("\n/* Begin ");
      append(section);
      append(" section */\n");
      final List<PBXObject> objects = new ArrayList<>(objectsBySection.get(section));
      objects.sort(PBXObject.ID_COMPARATOR);

      increaseIndent();
      for (PBXObject object : objects) {
        writeObject(object, false);
      }
      decreaseIndent();

      append("/* End ");
      append(section);
      append(" section */\n");
    }
  }

  /**
   * With debug true, every reference is written without its comment, because the flag travels down
   * as omitComment.
   */
  public void writeObject(PBXObject object, boolean debug) {
    writeText(formatObjectRef(object, debug));
    writeText(" = ");
    writeObjectBody(object, debug);
    writeText(";\n");
  }

  /**
   * Objects of these kinds are written on a single line, with entries separated by spaces instead
   * of newlines.
   */
  private static final Set<@NonNls String> myInlineSections = Set.of("PBXFileReference", "PBXBuildFile");

  private void writeObjectBody(PBXObject object, boolean omitComment) {
    final String kind = object.getKind();
    // A null kind, possible only through the public writeObject since writeObjects rejects it,
    // also gets the single-line form.
    writeDictionary(object, kind == null || myInlineSections.contains(kind), omitComment);
  }

  private void writeDictionary(PBXObject object, boolean inline, boolean omitComment) {
    writeText("{");
    if (!inline) {
      writeText("\n");
      increaseIndent();
    }

    final List<@NonNls String> keys = new ArrayList<>(object.keySet());
    // The isa key is always written first, ahead of the alphabetically sorted remaining keys.
    if (keys.remove("isa")) {
      writeProperty(object, "isa", inline, omitComment);
    }
    Collections.sort(keys);
    for (String key : keys) {
      writeProperty(object, key, inline, omitComment);
    }

    if (!inline) {
      decreaseIndent();
    }
    writeText("}");
  }

  private void writeProperty(PBXObject object, @NonNls String key, boolean inline, boolean omitComment) {
    writeText(quoteIfNeeded(key));
    writeText(" = ");

    boolean resolveRefs = true;
    // Values under remoteGlobalIDString, and under attributes of a PBXProject, keep their
    // references as bare ids with no resolved comment.
    if ("remoteGlobalIDString".equals(key) || object instanceof PBXProject && "attributes".equals(key)) {
      resolveRefs = false;
    }
    writeValue(object.get(key), inline, resolveRefs, omitComment);

    writeText(";");
    if (inline) {
      writeText(" ");
    }
    else {
      writeText("\n");
    }
  }

  private void writeValue(Object value, boolean inline, boolean resolveRefs, boolean omitComment) {
    if (value instanceof String) {
      writeText(quoteIfNeeded((String)value));
    }
    else if (value instanceof ObjectReference) {
      final PBXObject referee = ((ObjectReference)value).resolveObject();
      // A reference whose object cannot be found, or one in a branch that does not resolve
      // references, is written as its raw id.
      if (referee == null || !resolveRefs) {
        writeText(((ObjectReference)value).getId().asString());
      }
      else {
        writeText(formatObjectRef(referee, omitComment));
      }
    }
    else if (value instanceof PBXObject) {
      // A nested PBXObject inherits the parent's inline mode instead of looking up its own kind.
      writeDictionary((PBXObject)value, inline, omitComment);
    }
    else if (value instanceof Collection) {
      writeText("(");
      if (!inline) {
        increaseIndent();
        writeText("\n");
      }

      for (Object v : (Collection<?>)value) {
        writeValue(v, inline, resolveRefs, omitComment);
        writeText(",");
        if (inline) {
          writeText(" ");
        }
        else {
          writeText("\n");
        }
      }

      // The indent drops before the closing parenthesis, so it lines up with the line that opened
      // the list.
      if (!inline) {
        decreaseIndent();
      }
      writeText(")");
    }
    else if (value instanceof Map) {
      writeText("{");
      if (!inline) {
        increaseIndent();
        writeText("\n");
      }

      final Map<String, Object> map = (Map<String, Object>)value;
      final List<@NonNls String> keys = new ArrayList<>(map.keySet());
      // Map keys are sorted the same way as object keys, so repeated writes produce identical
      // text.
      ContainerUtil.sort(keys);
      for (@NonNls String key : keys) {
        writeText(quoteIfNeeded(key));
        writeText(" = ");
        writeValue(map.get(key), inline, resolveRefs, omitComment);

        writeText(";");
        if (inline) {
          writeText(" ");
        }
        else {
          writeText("\n");
        }
      }

      if (!inline) {
        decreaseIndent();
      }
      writeText("}");
    }
  }

  /**
   * For example, main.m stays bare, while "My App", any value containing three underscores in a
   * row, and the empty string (which the pattern cannot match) are wrapped in quotes with quotes
   * and control characters escaped.
   */
  private static String quoteIfNeeded(String value) {
    if (QUOTED_VALUE_PATTERN.matcher(value).matches() && !value.contains("___")) {
      return value;
    }
    else {
      final int bufSize = value.length();
      return "\"" + StringUtil.escapeStringCharacters(bufSize, value, "\"", true, false, new StringBuilder(bufSize + 42)) + "\"";
    }
  }
}
