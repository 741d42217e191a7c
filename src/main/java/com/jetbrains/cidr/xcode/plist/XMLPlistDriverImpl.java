/*
 * Converts between XML property lists and Java objects using JDOM. Reading starts at a plist root
 * and recurses through readValue, readDict and readArray: dict elements become dictionaries made
 * by the subclass's createDict, array elements become lists, and leaf tags become strings,
 * booleans, longs, doubles, dates or byte arrays. Writing goes the other way through the static
 * elementWithObject, which dispatches on runtime type and recurses into maps and lists. The
 * reading and writing halves share no state.
 */
package com.jetbrains.cidr.xcode.plist;

import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.SpecParsingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses must supply createDict, which fixes the concrete dictionary type that every dict read
 * from XML is built as.
 */
public abstract class XMLPlistDriverImpl<T extends Dictionary> {
  /**
   * Supplies the root element lazily, so JDOM parse errors surface inside doRead and are wrapped
   * there; a null result reads as an empty dictionary.
   */
  public interface ElementLoader {
    @Nullable
    Element loadElement() throws JDOMException, IOException;
  }

  /**
   * Reads with arrays converted, so every path returns a dictionary from createDict or readDict,
   * and the cast to T holds.
   */
  @NotNull
  public T doRead(@NotNull ElementLoader loader) throws IOException, InvalidSpecException {
    //noinspection unchecked
    return (T)doRead(loader, true);
  }

  @NotNull
  public Object doRead(@NotNull ElementLoader loader, @NotNull boolean convertArraysToDictionary) throws IOException, InvalidSpecException {
    try {
      final Element element = loader.loadElement();
      // A loader with nothing to load yields an empty dictionary rather than an error.
      if (element == null) return createDict();

      if (!"plist".equals(element.getName())) {
        throw new SpecParsingException("Unknown xml format. Root element is '" + element.getName() + "'");
      }

      // Only the first dict child is read, and it wins over an array child; a plist with neither
      // falls through to an empty dictionary.
      Element dictElement = element.getChild("dict");
      if (dictElement != null) {
        return readDict("", dictElement);
      }

      Element arrayElement = element.getChild("array");
      if (arrayElement != null) {
        // Top-level array items become keys Item0, Item1 and so on, in order; three strings give
        // Item0 to Item2. Because readArray drops null values, the indices count kept items, not
        // source positions.
        if (convertArraysToDictionary) {
          final Dictionary dictionary = createDict();
          final List<Object> objects = readArray("", arrayElement);
          for (int i = 0; i < objects.size(); i++) {
            dictionary.put("Item" + i, objects.get(i));
          }

          return dictionary;
        }

        return readArray("", arrayElement);
      }

      return createDict();
    }
    catch (JDOMException e) {
      throw new SpecParsingException(e);
    }
  }

  @NotNull
  protected abstract T createDict();


  /**
   * Containers recurse through readDict or readArray; every other tag goes to readBasicValue,
   * which returns null for tags it does not know.
   */
  @Nullable
  protected Object readValue(@NotNull @NonNls String key, @NotNull Element valueElement) {
    String elementName = valueElement.getName();
    if ("dict".equals(elementName)) {
      return readDict(key, valueElement);
    }
    else if ("array".equals(elementName)) {
      return readArray(key, valueElement);
    }
    else {
      return readBasicValue(elementName, valueElement);
    }
  }


  /**
   * Maps a plist leaf tag to a Java value, and unknown tags give null, which callers skip. integer
   * and real go through Long.parseLong and Double.parseDouble, so malformed or out-of-range text
   * throws NumberFormatException out of the whole read.
   */
  @Nullable
  protected Object readBasicValue(@NotNull @NonNls String type, @NotNull Element valueElement) {
    Object value;
    switch (type) {
      case "string":
        value = valueElement.getValue();
        break;
      case "true":
        value = Boolean.TRUE;
        break;
      case "false":
        value = Boolean.FALSE;
        break;
      case "integer":
        value = Long.parseLong(valueElement.getValue());
        break;
      case "real":
        value = Double.parseDouble(valueElement.getValue());
        break;
      case "date":
        value = Plist.parseDate(valueElement.getValue());
        break;
      case "data":
        // Removes whitespace and any other character outside the Base64 alphabet before decoding,
        // so data text split across indented lines still decodes.
        value = valueElement.getValue().replaceAll("[^A-Za-z0-9+=/]", "");
        value = Base64.getDecoder().decode((String)value);
        break;
      default:
        value = null;
        break;
    }
    return value;
  }

  /**
   * Treats the children as key/value pairs, pairing each key element with the child right after
   * it. Non-key children are skipped, and a value that reads as null leaves its key out. The key
   * parameter is reassigned for each entry.
   */
  @NotNull
  protected T readDict(@NotNull @NonNls String key, @NotNull Element dictElement) {
    final Dictionary dict = createDict();
        
    List<?> children = dictElement.getChildren();

    for (int i = 0; i < children.size(); i++) {
      Object elementObject = children.get(i);
      if (!(elementObject instanceof Element)) {
        continue;
      }

      Element element = (Element)elementObject;
      if (!"key".equals(element.getName())) {
        continue;
      }

      key = element.getValue();
      // The pre-increment consumes the value child, so the loop's own increment resumes after the
      // pair.
      Object dictionary = children.get(++i);
      if (!(dictionary instanceof Element)) {
        continue;
      }

      Object val = readValue(key, (Element)dictionary);
      if (val != null) {
        dict.setAttribute(key, val);
      }
    }
    
    //noinspection unchecked
    return (T)dict;
  }

  /**
   * Children are read in document order, with the array's key passed down. Null results from
   * unknown tags are dropped, so the list can be shorter than the child count.
   */
  private List<Object> readArray(@NotNull @NonNls String arrayKey, @NotNull Element arrayElement) {
    List<Object> array = new ArrayList<>();
    //noinspection unchecked
    for (Element child : (List<Element>)arrayElement.getChildren()) {
      final Object childValue = readValue(arrayKey, child);
      if (childValue != null) {
        array.add(childValue);
      }
    }
    return array;
  }

  /**
   * Type checks run in this order, and maps and lists recurse back through this method. Any other
   * type throws IOException naming the object's class.
   */
  @NotNull
  public static Element elementWithObject(@NotNull Object object) throws IOException {
    if (object instanceof String) {
      return elementWithString((String)object);
    }
    if (object instanceof Boolean) {
      return elementWithBoolean((Boolean)object);
    }
    if (object instanceof Number) {
      return elementWithNumber((Number)object);
    }
    if (object instanceof Date) {
      return elementWithDate((Date)object);
    }
    if (object instanceof byte[]) {
      return elementWithData((byte[])object);
    }
    if (object instanceof Map<?, ?>) {
      //noinspection unchecked
      return elementWithDict((Map<Object, Object>)object);
    }
    if (object instanceof List<?>) {
      return elementWithArray((List<?>)object);
    }
    throw new IOException("Cannot save element: " + object + "(class=" + object.getClass() + ")");
  }

  @NotNull
  private static Element elementWithString(@NotNull String value) {
    return elementWithText("string", value);
  }

  @NotNull
  private static Element elementWithBoolean(@NotNull Boolean value) {
    return new Element(value == Boolean.TRUE ? "true" : "false");
  }

  @NotNull
  private static Element elementWithNumber(@NotNull Number value) {
    // Only Float and Double are written as real; every other Number is written as integer using
    // its toString text.
    return elementWithText(value instanceof Float ||
            value instanceof Double ? "real" : "integer",
            value.toString());
  }

  @NotNull
  private static Element elementWithDate(@NotNull Date value) {
    return elementWithText("date", Plist.XCODE_DATE_FORMAT.format(value));
  }

  @NotNull
  private static Element elementWithData(@NotNull byte[] value) {
    // Written as one unbroken Base64 string, which readBasicValue's character filter also accepts.
    return elementWithText("data", DatatypeConverter.printBase64Binary(value));
  }

  @NotNull
  private static Element elementWithArray(@NotNull List<?> value) throws IOException {
    Element element = new Element("array");
    for (Object o : value) {
      element.addContent(elementWithObject(o));
    }
    return element;
  }

  @NotNull
  private static Element elementWithDict(@NotNull Map<?, ?> map) throws IOException {
    Element element = new Element("dict");
    // Entries whose value is null are left out, key included, which keeps the key/value pairing
    // that readDict expects. Keys are written with String.valueOf, in the map's iteration order.
    for (Object key : map.keySet()) {
      final Object value = map.get(key);
      if (value != null) {
        element.addContent(elementWithText("key", String.valueOf(key)));
        element.addContent(elementWithObject(value));
      }
    }
    return element;
  }

  @NotNull
  private static Element elementWithText(@NotNull String elementName, @NotNull String value) {
    final Element element = new Element(elementName);
    element.setText(value);
    return element;
  }
}
