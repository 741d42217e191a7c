/*
 * Holds a pbxproj object's attributes as a dictionary whose values may be strings, object
 * references, lists or nested PBXDictionary instances, backed by an RWAMap built from the project
 * file's checker. List values are read through unmodifiable views. Edits go through helpers that
 * fetch a mutable ArrayList, change it and store it back with setAttribute. Reference helpers
 * resolve ObjectReference values to PBXObject instances and skip string values. convertReferences
 * rewrites or drops references whose ids are in a given set, recursing into lists and nested
 * objects.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.util.Condition;
import com.intellij.util.Function;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.RWAMap;
import com.jetbrains.cidr.xcode.pbxproj.ObjectReference;
import com.jetbrains.cidr.xcode.pbxproj.PbxId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public class PBXDictionary extends Dictionary {
  public PBXDictionary(@NotNull final PBXProjectFile file) {
    // The supplier gives each dictionary an RWAMap tied to the checker returned by
    // file.getRWAChecker().
    super(() -> new RWAMap<>(file.getRWAChecker()));
  }

  @Override
  protected boolean isValidAttribute(@Nullable final Object value) {
    // Null passes this check; a value of any type outside these four fails it.
    return value == null || value instanceof String || value instanceof ObjectReference || value instanceof List ||
           value instanceof PBXDictionary;
  }

  @Override
  @Nullable
  public Object get(@NotNull final Object key) {
    final var value = super.get(key);

    // Lists are wrapped read-only so callers can't change a stored list without going through
    // setAttribute; edits belong in the ForModification methods.
    if (value instanceof List) return Collections.unmodifiableList((List)value);
    return value;
  }

  @NotNull
  public <T> List<T> getAttributeListForModification(@NotNull @NonNls final String key,
                                                     @Nullable final Class<T> valueClass) {
    final var list = getNullableAttributeListForModification(key, valueClass);
    // A missing attribute yields a fresh empty list, which only persists once the caller stores it
    // back.
    return list == null ? new ArrayList<>() : list;
  }

  @Nullable
  public <T> List<T> getNullableAttributeListForModification(@NotNull @NonNls final String key,
                                                             @Nullable final Class<T> valueClass) {
    final var list = getAttributeList(key, valueClass, null);
    if (list == null) return null;
    // An ArrayList is handed back as it is; any other list, such as an unmodifiable view, is
    // copied into a new ArrayList so it can be changed.
    return list instanceof ArrayList ? list : new ArrayList<>(list);
  }

  public <T> void addToAttributeList(@NotNull @NonNls final String key, @NotNull final T value) {
    checkAttribute(value);
    final var list = this.<T>getAttributeListForModification(key, null);
    list.add(value);
    // The list just edited may be a copy rather than the stored value, so it must be written back
    // for the change to take effect.
    setAttribute(key, list, false);
  }

  public <T> void addToAttributeList(@NotNull @NonNls final String key, @NotNull final T value, final int position) {
    checkAttribute(value);
    final var list = this.<T>getAttributeListForModification(key, null);
    // position follows List.add(int, E): 0 inserts first, the current size appends, and anything
    // outside that range throws IndexOutOfBoundsException.
    list.add(position, value);
    setAttribute(key, list, false);
  }

  public <T> void removeFromAttributeList(@NotNull @NonNls final String key, @NotNull final T value) {
    // Because this goes through removeAll, every element equal to value is removed, not just the
    // first.
    removeAllFromAttributeList(key, Collections.singleton(value));
  }

  public <T> void removeAllFromAttributeList(@NotNull @NonNls final String key, @NotNull final Collection<T> values) {
    final var list = this.<T>getNullableAttributeListForModification(key, null);
    // With no such attribute there is nothing to remove and nothing is stored.
    if (list == null) return;
    // Matching uses equals, and the list is stored back even when nothing matched.
    list.removeAll(values);
    setAttribute(key, list, false);
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  public <T> void removeFromAttributeList(@NotNull @NonNls final String key, @Nullable final Class<T> valueClass,
                                          @NotNull final Condition<T> condition) {
    final var list = getNullableAttributeListForModification(key, null);
    if (list == null) return;

    var modified = false;
    for (var iterator = ((List<Object>)list).iterator(); iterator.hasNext();) {
      final var t = iterator.next();
      // Elements that aren't instances of valueClass are kept; a null valueClass sends every
      // element to condition.
      if ((valueClass == null || valueClass.isInstance(t)) && condition.value((T)t)) {
        iterator.remove();
        modified = true;
      }
    }

    // The list is written back only if something was removed.
    if (modified) {
      setAttribute(key, list, false);
    }
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public <T extends PBXObject> T resolveAttribute(@NotNull @NonNls final String key, @Nullable final Class<T> clazz) {
    final var value = getAttribute(key, null);
    // String values are plain attributes rather than references, so they yield null here.
    if (value == null || value instanceof String) return null;

    final var ref = checked(value, ObjectReference.class);
    if (ref == null) return null;
    return checked(ref.resolveObject(), clazz);
  }

  @NotNull
  public <T extends PBXObject> T resolveNotNullAttribute(@NotNull @NonNls final String key, @Nullable final Class<T> clazz) {
    return notNull(key, resolveAttribute(key, clazz));
  }

  @NotNull
  public <T extends PBXObject> @Unmodifiable List<T> resolveAttributeList(@NotNull @NonNls final String key,
                                                                          @Nullable final Class<T> clazz) {
    @SuppressWarnings("unchecked") final var values = (List<Object>)getAttributeList(key, null, null);
    if (values == null) return Collections.emptyList();

    final var result = new ArrayList<T>(values.size());
    for (final var value : values) {
      // Strings are skipped and entries that end up null are dropped, so the result can be shorter
      // than the stored list.
      if (value instanceof String) continue;
      final var ref = checked(value, ObjectReference.class);
      final var obj = ref == null ? null : checked(ref.resolveObject(), clazz);
      if (obj != null) {
        result.add(obj);
      }
    }
    return Collections.unmodifiableList(result);
  }

  public void convertReferences(@NotNull final Collection<PbxId> ids, @NotNull final Function<PbxId, PbxId> converter) {
    // With an empty id set no reference can match.
    if (ids.isEmpty()) return;

    // Entries are iterated directly so a matching reference can be removed or replaced in place.
    final var entries = entrySet().iterator();
    while (entries.hasNext()) {
      final var entry = entries.next();
      final var value = entry.getValue();
      if (value instanceof ObjectReference && ids.contains(((ObjectReference)value).getId())) {
        final var newId = converter.fun(((ObjectReference)value).getId());
        if (newId == null) {
          // A null id from the converter drops the whole attribute, not just the reference.
          entries.remove();
        }
        else {
          entry.setValue(new ObjectReference(newId, ((ObjectReference)value).getFile()));
        }
      }
      else if (value instanceof List) {
        //noinspection unchecked
        final var replacement = convertReferencesFromList((List<Object>)value, ids, converter);
        // A null result means no element of the list changed, so the stored list is kept.
        if (replacement != null) {
          entry.setValue(replacement);
        }
      }
      else if (value instanceof PBXObject) {
        ((PBXObject)value).convertReferences(ids, converter);
      }
    }
  }

  /**
   * Works copy-on-write: the input list is never changed. On the first change the list is copied
   * and all later edits go to the copy. Returns null if neither the list nor any nested list
   * changed. Nested PBXObjects are converted in place and don't by themselves cause a copy.
   */
  @Nullable
  @SuppressWarnings({"rawtypes", "unchecked"})
  private static List convertReferencesFromList(final List list, @NotNull final Collection<PbxId> ids,
                                                @NotNull final Function<PbxId, PbxId> converter) {
    List result = null;
    var it = list.listIterator();
    while (it.hasNext()) {
      final var o = it.next();
      if (o instanceof ObjectReference && ids.contains(((ObjectReference)o).getId())) {
        if (result == null) {
          result = new ArrayList(list);
          // previousIndex is o's index, and the copy is made before any removal, so indices still
          // match. Opening the new iterator there and calling next puts its cursor on o's slot: o
          // at index 2 gives previousIndex 2, and next returns result[2], so remove and set act on
          // that element.
          it = result.listIterator(it.previousIndex());
          it.next();
        }
        final var newId = converter.fun(((ObjectReference)o).getId());
        if (newId == null) {
          // The element is removed from the copy, and iteration continues over the copy.
          it.remove();
        }
        else {
          it.set(new ObjectReference(newId, ((ObjectReference)o).getFile()));
        }
      }
      else if (o instanceof List) {
        final var replacement = convertReferencesFromList((List)o, ids, converter);
        if (replacement != null) {
          if (result == null) {
            result = new ArrayList(list);
            it = result.listIterator(it.previousIndex());
            it.next();
          }
          it.set(replacement);
        }
      }
      else if (o instanceof PBXObject) {
        ((PBXObject)o).convertReferences(ids, converter);
      }
    }
    return result;
  }
}
