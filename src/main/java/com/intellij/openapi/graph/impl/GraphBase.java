package com.intellij.openapi.graph.impl;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Base of the adapters that show the graph library's objects as the graph API's types. An API
 * type com.intellij.openapi.graph.P.T is shown by the adapter com.intellij.openapi.graph.impl.P.TImpl
 * (a nested type T.U by TImpl.UImpl), made from the library object by its one-argument constructor.
 * One library object has one adapter per API type: an adapter made by its constructor is the
 * one that wrap hands out for the types it implements.
 */
public class GraphBase {
  private static final String API = "com.intellij.openapi.graph.";
  private static final Map adapters = Collections.synchronizedMap(new WeakHashMap());

  private final Object delegee;

  public GraphBase(Object delegee) {
    this.delegee = delegee;
    if (delegee != null) {
      synchronized (adapters) {
        adaptersOf(delegee).add(new WeakReference(this));
      }
    }
  }

  private static java.util.List adaptersOf(Object o) {
    java.util.List l = (java.util.List) adapters.get(o);
    if (l == null) {
      adapters.put(o, l = new java.util.ArrayList());
    }
    return l;
  }

  /**
   * The library object behind this adapter.
   */
  public Object getDelegee() {
    return delegee;
  }

  /**
   * The library object behind an adapter (an array element-wise); any other object as it is.
   */
  public static Object unwrap(Object o, Class type) {
    if (o instanceof GraphBase) {
      return ((GraphBase) o).delegee;
    }
    if (o instanceof Object[] && type.isArray()) {
      Object[] a = (Object[]) o;
      Object out = Array.newInstance(type.getComponentType(), a.length);
      for (int i = 0; i < a.length; i++) {
        Array.set(out, i, unwrap(a[i], type.getComponentType()));
      }
      return out;
    }
    return o;
  }

  /**
   * The object shown as the API type: itself when it is of that type already, else its adapter
   * (an array element-wise); null stays null.
   */
  public static Object wrap(Object o, Class type) {
    if (o == null || type.isInstance(o)) {
      return o;
    }
    if (type.isArray() && o.getClass().isArray()) {
      int n = Array.getLength(o);
      Object out = Array.newInstance(type.getComponentType(), n);
      for (int i = 0; i < n; i++) {
        Array.set(out, i, wrap(Array.get(o, i), type.getComponentType()));
      }
      return out;
    }
    synchronized (adapters) {
      java.util.List l = adaptersOf(o);
      for (int i = 0; i < l.size(); i++) {
        Object a = ((WeakReference) l.get(i)).get();
        if (a == null) {
          l.remove(i--);
        } else if (type.isInstance(a)) {
          return a;
        }
      }
      return create(o, type);
    }
  }

  private static Object create(Object o, Class type) {
    String name = type.getName();
    if (!name.startsWith(API)) {
      throw new IllegalArgumentException("not a graph API type: " + name);
    }
    String rest = name.substring(API.length());
    int dot = rest.lastIndexOf('.');
    String pkg = dot < 0 ? "" : rest.substring(0, dot + 1);
    String[] parts = rest.substring(dot + 1).split("\\$");
    StringBuilder impl = new StringBuilder(API + "impl." + pkg);
    for (int i = 0; i < parts.length; i++) {
      impl.append(i == 0 ? "" : "$").append(parts[i]).append("Impl");
    }
    try {
      Class c = Class.forName(impl.toString());
      if (!Modifier.isAbstract(c.getModifiers())) {
        Constructor[] ctors = c.getConstructors();
        for (int i = 0; i < ctors.length; i++) {
          Class[] p = ctors[i].getParameterTypes();
          if (p.length == 1 && p[0].isInstance(o)) {
            return ctors[i].newInstance(new Object[] {o});
          }
        }
      }
    } catch (ClassNotFoundException e) {
      // no adapter of that name
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("cannot make the adapter " + impl, e);
    }
    throw new IllegalArgumentException("no adapter shows " + o.getClass().getName() + " as " + name);
  }
}
