// Stand-in for the host platform's Foundation bridge. Off macOS there is no Objective-C runtime: objects
// live in a table of Java values (String for NSString, Number, List for NSArray, Map for NSDictionary,
// byte[] for NSData) and of instances of classes made with allocateObjcClassPair/addMethod (whose JNA
// callbacks are called) or registered by other stand-ins with a Handler; the string encodings table
// (NSStringEncoding numbers and the IANA charset names they stand for) is answered from the documented
// constants.
package com.intellij.ui.mac.foundation;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Foundation {
  private static final Map<Long, String> ENCODINGS = new LinkedHashMap<>();

  static {
    ENCODINGS.put(1L, "US-ASCII");
    ENCODINGS.put(3L, "EUC-JP");
    ENCODINGS.put(4L, "UTF-8");
    ENCODINGS.put(5L, "ISO-8859-1");
    ENCODINGS.put(8L, "Shift_JIS");
    ENCODINGS.put(9L, "ISO-8859-2");
    ENCODINGS.put(10L, "UTF-16");
    ENCODINGS.put(11L, "windows-1251");
    ENCODINGS.put(12L, "windows-1252");
    ENCODINGS.put(13L, "windows-1253");
    ENCODINGS.put(14L, "windows-1254");
    ENCODINGS.put(15L, "windows-1250");
    ENCODINGS.put(21L, "ISO-2022-JP");
    ENCODINGS.put(30L, "x-MacRoman");
    ENCODINGS.put(0x90000100L, "UTF-16BE");
    ENCODINGS.put(0x94000100L, "UTF-16LE");
    ENCODINGS.put(0x8C000100L, "UTF-32");
    ENCODINGS.put(0x98000100L, "UTF-32BE");
    ENCODINGS.put(0x9C000100L, "UTF-32LE");
  }

  private Foundation() {
  }

  /**
   * The charset name of an NSStringEncoding number, or null for one not in the table.
   */
  public static String getEncodingName(long nsStringEncoding) {
    return ENCODINGS.get(nsStringEncoding);
  }

  /**
   * The NSStringEncoding number of a charset name (or alias), or -1 for one not in the table.
   */
  public static long getEncodingCode(String charsetName) {
    if (charsetName == null) return -1;
    String canonical = charsetName;
    try {
      canonical = Charset.forName(charsetName).name();
    }
    catch (IllegalArgumentException ignored) {
    }
    for (Map.Entry<Long, String> entry : ENCODINGS.entrySet()) {
      if (entry.getValue().equalsIgnoreCase(canonical) || entry.getValue().equalsIgnoreCase(charsetName)) return entry.getKey();
    }
    return -1;
  }

  // ---- the object table ----

  /** Answers the messages sent to an object or class that another stand-in provides. */
  public interface Handler {
    /** The result: an ID, a Java value to put in the table, a Number or Boolean for a scalar, or null for nil. */
    Object invoke(ID self, String selector, Object[] args);
  }

  private static final class ObjcClass {
    final String name;
    final ObjcClass superclass;
    final Map<String, Object> methods = new ConcurrentHashMap<>();
    volatile Handler handler;

    ObjcClass(String name, ObjcClass superclass) {
      this.name = name;
      this.superclass = superclass;
    }

    Object findMethod(String selector) {
      for (ObjcClass c = this; c != null; c = c.superclass) {
        Object method = c.methods.get(selector);
        if (method != null) return method;
      }
      return null;
    }

    Handler findHandler() {
      for (ObjcClass c = this; c != null; c = c.superclass) {
        if (c.handler != null) return c.handler;
      }
      return null;
    }
  }

  private static final class ObjcInstance {
    final ObjcClass cls;
    final Object state;

    ObjcInstance(ObjcClass cls, Object state) {
      this.cls = cls;
      this.state = state;
    }
  }

  private static final AtomicLong ourNextId = new AtomicLong(0x1000);
  private static final Map<Long, Object> ourObjects = new ConcurrentHashMap<>();
  private static final Map<String, ID> ourClasses = new ConcurrentHashMap<>();
  private static final Map<Long, String> ourSelectors = new ConcurrentHashMap<>();
  private static final Map<String, ID> ourProtocols = new ConcurrentHashMap<>();

  static {
    ourClasses.put("NSObject", put(new ObjcClass("NSObject", null)));
  }

  private static ID put(Object value) {
    long id = ourNextId.getAndAdd(16);
    ourObjects.put(id, value);
    return new ID(id);
  }

  /** The ID of a Java value (an ID is returned as is, null as nil); Numbers and Booleans become objects (NSNumber). */
  public static ID toID(Object value) {
    if (value == null) return ID.NIL;
    if (value instanceof ID) return (ID)value;
    return put(value);
  }

  /** The Java value an ID stands for, or null for nil or an unknown ID. */
  public static Object valueOf(ID id) {
    if (id == null || id.longValue() == 0) return null;
    Object value = ourObjects.get(id.longValue());
    return value instanceof ObjcInstance && ((ObjcInstance)value).state != null ? ((ObjcInstance)value).state : value;
  }

  /** Makes (or finds) a class whose messages the handler answers; its instances are made with newInstance. */
  public static ID registerClass(String name, Handler handler) {
    ID id = ourClasses.computeIfAbsent(name, n -> put(new ObjcClass(n, (ObjcClass)ourObjects.get(ourClasses.get("NSObject").longValue()))));
    ((ObjcClass)ourObjects.get(id.longValue())).handler = handler;
    return id;
  }

  /** An instance of a class, carrying a Java value the class's handler reads back with valueOf. */
  public static ID newInstance(ID cls, Object state) {
    return put(new ObjcInstance((ObjcClass)ourObjects.get(cls.longValue()), state));
  }

  public static ID getObjcClass(String className) {
    ID id = ourClasses.get(className);
    return id != null ? id : ID.NIL;
  }

  public static ID getProtocol(String name) {
    return ourProtocols.computeIfAbsent(name, n -> put("protocol " + n));
  }

  public static Pointer createSelector(String name) {
    for (Map.Entry<Long, String> entry : ourSelectors.entrySet()) {
      if (entry.getValue().equals(name)) return new Pointer(entry.getKey());
    }
    long id = ourNextId.getAndAdd(16);
    ourSelectors.put(id, name);
    return new Pointer(id);
  }

  /**
   * The Objective-C runtime returns nil when a class of that name already exists; this stub always
   * makes a new class.
   */
  public static ID allocateObjcClassPair(ID superCls, String name) {
    ObjcClass superclass = (ObjcClass)ourObjects.get(superCls.longValue());
    return put(new ObjcClass(name, superclass));
  }

  public static void registerObjcClassPair(ID cls) {
    ObjcClass objcClass = (ObjcClass)ourObjects.get(cls.longValue());
    ourClasses.put(objcClass.name, cls);
  }

  /**
   * The type encoding is ignored here. Only the callback is stored, and invoke calls it by
   * reflection. Like class_addMethod, it returns false when the class itself already has that
   * selector.
   */
  public static boolean addMethod(ID cls, Pointer selector, Callback impl, String types) {
    ObjcClass objcClass = (ObjcClass)ourObjects.get(cls.longValue());
    return objcClass.methods.putIfAbsent(ourSelectors.get(Pointer.nativeValue(selector)), impl) == null;
  }

  /**
   * This stub records no protocol and always answers true, whereas the runtime's class_addProtocol
   * adds the protocol to the class.
   */
  public static boolean addProtocol(ID cls, ID protocol) {
    return true;
  }

  public static boolean isNil(ID id) {
    return id == null || id.longValue() == 0;
  }

  /**
   * This stub keeps no reference count: the ID comes back unchanged and nothing is retained,
   * unlike CFRetain.
   */
  public static ID cfRetain(ID id) {
    return id;
  }

  /**
   * This stub does nothing here, whereas CFRelease lowers each object's reference count. Objects
   * stay in the table either way.
   */
  public static void cfRelease(ID... ids) {
  }

  public static ID nsString(String s) {
    return s == null ? ID.NIL : put(s);
  }

  public static String toStringViaUTF8(ID id) {
    Object value = valueOf(id);
    return value == null ? null : value.toString();
  }

  public static ID createDict(String[] keys, Object[] values) {
    Map<String, ID> map = new LinkedHashMap<>();
    for (int i = 0; i < keys.length; i++) map.put(keys[i], toID(values[i]));
    return put(map);
  }

  public static ID invoke(String className, String selector, Object... args) {
    return invoke(getObjcClass(className), selector, args);
  }

  public static ID invoke(ID receiver, Pointer selector, Object... args) {
    return invoke(receiver, ourSelectors.get(Pointer.nativeValue(selector)), args);
  }

  /** Sends a message: a scalar answer comes back as the ID's number, an object as its handle; nil answers nil. */
  public static ID invoke(ID receiver, String selector, Object... args) {
    if (isNil(receiver)) return ID.NIL;
    Object target = ourObjects.get(receiver.longValue());
    if (target instanceof ObjcClass) {
      ObjcClass cls = (ObjcClass)target;
      Handler handler = cls.findHandler();
      if (handler != null) return result(handler.invoke(receiver, selector, args));
      if (selector.equals("alloc") || selector.equals("new")) return put(new ObjcInstance(cls, null));
      throw new IllegalArgumentException("+[" + cls.name + " " + selector + "]: unrecognized selector");
    }
    if (target instanceof ObjcInstance) {
      ObjcInstance instance = (ObjcInstance)target;
      Object method = instance.cls.findMethod(selector);
      if (method != null) return result(callCallback((Callback)method, receiver, selector, args));
      Handler handler = instance.cls.findHandler();
      if (handler != null) return result(handler.invoke(receiver, selector, args));
      switch (selector) {
        case "init": case "retain": case "autorelease": return receiver;
        case "release": return ID.NIL;
        case "description": return nsString("<" + instance.cls.name + ">");
        default: throw new IllegalArgumentException("-[" + instance.cls.name + " " + selector + "]: unrecognized selector");
      }
    }
    return result(invokeOnValue(receiver, target, selector, args));
  }

  private static Object invokeOnValue(ID receiver, Object value, String selector, Object[] args) {
    switch (selector) {
      case "retain": case "autorelease": case "copy": return receiver;
      case "release": return null;
      case "description": case "UTF8String": return value instanceof String ? receiver : String.valueOf(value);
    }
    if (value instanceof String) {
      String s = (String)value;
      switch (selector) {
        case "length": return (long)s.length();
        case "isEqualToString:": return s.equals(toStringViaUTF8(toID(args[0])));
      }
    }
    if (value instanceof Number || value instanceof Boolean) {
      Number n = value instanceof Boolean ? ((Boolean)value ? 1 : 0) : (Number)value;
      switch (selector) {
        case "intValue": case "integerValue": case "longValue": case "longLongValue": case "unsignedIntegerValue": case "unsignedIntValue":
          return n.longValue();
        case "boolValue": return n.longValue() != 0;
      }
    }
    if (value instanceof List) {
      List<?> list = (List<?>)value;
      switch (selector) {
        case "count": return (long)list.size();
        case "objectAtIndex:": return toID(list.get(((Number)args[0]).intValue()));
      }
    }
    if (value instanceof Map) {
      Map<?, ?> map = (Map<?, ?>)value;
      switch (selector) {
        case "count": return (long)map.size();
        case "allKeys": return new ArrayList<>(map.keySet());
        case "objectForKey:": return toID(map.get(keyOf(args[0])));
      }
    }
    if (value instanceof byte[]) {
      if (selector.equals("length")) return (long)((byte[])value).length;
    }
    throw new IllegalArgumentException("[" + value.getClass().getSimpleName() + " " + selector + "]: unrecognized selector");
  }

  private static Object keyOf(Object key) {
    return key instanceof ID ? valueOf((ID)key) : key;
  }

  private static ID result(Object value) {
    if (value == null) return ID.NIL;
    if (value instanceof ID) return (ID)value;
    if (value instanceof Boolean) return new ID((Boolean)value ? 1 : 0);
    if (value instanceof Number && !(value instanceof Double) && !(value instanceof Float)) return new ID(((Number)value).longValue());
    return put(value);
  }

  private static Object callCallback(Callback callback, ID self, String selector, Object[] args) {
    for (Method method : callback.getClass().getMethods()) {
      if (!method.getName().equals("callback") && !method.getName().equals("invoke")) continue;
      Object[] all = new Object[args.length + 2];
      all[0] = self;
      all[1] = createSelector(selector);
      System.arraycopy(args, 0, all, 2, args.length);
      Class<?>[] types = method.getParameterTypes();
      if (types.length != all.length) continue;
      for (int i = 2; i < all.length; i++) {
        if ((types[i] == boolean.class || types[i] == Boolean.class) && all[i] instanceof Number) all[i] = ((Number)all[i]).longValue() != 0;
        else if (types[i] == ID.class && !(all[i] instanceof ID)) all[i] = toID(all[i]);
      }
      try {
        method.setAccessible(true);
        return method.invoke(callback, all);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
    throw new IllegalArgumentException("No callback method for " + selector);
  }

  /**
   * No pool is made, unlike the real bridge, which creates an Objective-C autorelease pool, and
   * drain frees nothing.
   */
  public static final class NSAutoreleasePool {
    public NSAutoreleasePool() {
    }

    public void drain() {
    }
  }

  public static final class NSArray {
    private final ID myId;

    public NSArray(ID id) {
      myId = id;
    }

    public int count() {
      return invoke(myId, "count").intValue();
    }

    public ID at(int index) {
      return invoke(myId, "objectAtIndex:", index);
    }

    public List<ID> getList() {
      List<ID> result = new ArrayList<>();
      for (int i = 0; i < count(); i++) result.add(at(i));
      return result;
    }
  }

  public static final class NSDictionary {
    private final ID myId;

    public NSDictionary(ID id) {
      myId = id;
    }

    public ID get(ID key) {
      return invoke(myId, "objectForKey:", key);
    }

    public ID get(String key) {
      return invoke(myId, "objectForKey:", key);
    }

    public int count() {
      return invoke(myId, "count").intValue();
    }

    public NSArray keys() {
      return new NSArray(invoke(myId, "allKeys"));
    }
  }

  public static final class NSData {
    private final ID myId;

    public NSData(ID id) {
      myId = id;
    }

    public int length() {
      Object value = valueOf(myId);
      return value instanceof byte[] ? ((byte[])value).length : 0;
    }

    public byte[] bytes() {
      Object value = valueOf(myId);
      return value instanceof byte[] ? ((byte[])value).clone() : new byte[0];
    }

    /** The image the bytes encode (PNG, JPEG, GIF, BMP), or null when they hold none. */
    public java.awt.Image createImageFromBytes() {
      try {
        return javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(bytes()));
      }
      catch (java.io.IOException e) {
        return null;
      }
    }
  }
}
