// Stand-in for the host platform's JsonUtil: reads JSON values as maps, lists, strings, numbers and booleans.
package org.jetbrains.io;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JsonUtil {
  private JsonUtil() {
  }

  public static Map<String, Object> nextObject(JsonReaderEx reader) {
    Map<String, Object> result = new LinkedHashMap<>();
    reader.expect('{');
    while (reader.peek() != '}') {
      String name = nextString(reader);
      reader.expect(':');
      result.put(name, nextAny(reader));
      // A comma followed by } ends the loop, and nextList does likewise with ], so a trailing
      // comma is accepted even when not lenient, which the platform reader rejects outside lenient
      // mode.
      if (reader.peek() == ',') reader.next();
      else break;
    }
    reader.expect('}');
    return result;
  }

  public static List<Object> nextList(JsonReaderEx reader) {
    List<Object> result = new ArrayList<>();
    reader.expect('[');
    while (reader.peek() != ']') {
      result.add(nextAny(reader));
      if (reader.peek() == ',') reader.next();
      else break;
    }
    reader.expect(']');
    return result;
  }

  public static Object nextAny(JsonReaderEx reader) {
    char c = reader.peek();
    if (c == '{') return nextObject(reader);
    if (c == '[') return nextList(reader);
    if (c == '"') return nextString(reader);
    int start = reader.position;
    while (reader.position < reader.in.length() && ",]} \t\r\n".indexOf(reader.in.charAt(reader.position)) < 0) reader.position++;
    String word = reader.in.subSequence(start, reader.position).toString();
    switch (word) {
      case "true": return true;
      case "false": return false;
      case "null": return null;
      // Any other word reaches parseDouble, so a misspelled literal throws NumberFormatException
      // rather than a JSON syntax error.
      default: return Double.parseDouble(word);
    }
  }

  private static String nextString(JsonReaderEx reader) {
    reader.expect('"');
    StringBuilder result = new StringBuilder();
    while (true) {
      if (reader.position >= reader.in.length()) throw new IllegalStateException("Unterminated JSON string");
      char c = reader.in.charAt(reader.position++);
      if (c == '"') return result.toString();
      if (c != '\\') {
        result.append(c);
        continue;
      }
      char e = reader.in.charAt(reader.position++);
      switch (e) {
        case 'n': result.append('\n'); break;
        case 't': result.append('\t'); break;
        case 'r': result.append('\r'); break;
        case 'b': result.append('\b'); break;
        case 'f': result.append('\f'); break;
        case 'u':
          result.append((char)Integer.parseInt(reader.in.subSequence(reader.position, reader.position + 4).toString(), 16));
          reader.position += 4;
          break;
        default: result.append(e);
      }
    }
  }
}
