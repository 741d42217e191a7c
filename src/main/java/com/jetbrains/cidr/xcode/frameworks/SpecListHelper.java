/*
 * Turns spec plists into typed objects. readSpecs takes a file or an already parsed plist, and
 * doReadSpecs walks it, handing each candidate dictionary to the caller's Factory. Parsed files
 * are cached by path in a concurrent map with soft values, so repeat reads skip parsing until
 * entries are cleared.
 */
package com.jetbrains.cidr.xcode.frameworks;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SpecListHelper {
  private static final ConcurrentMap<Path, Plist> ourSpecs = ContainerUtil.createConcurrentSoftValueMap();

  public static <T> List<T> readSpecs(@NotNull Path file,
                                      @Nullable @NonNls String specType,
                                      Factory<T> specFactory) {
    // A file that fails to parse yields an empty list and is not cached, so a later call tries it
    // again.
    Plist plist = ourSpecs.get(file);
    if (plist == null) {
      plist = PlistDriver.readAnyFormatSafe(file);
      if (plist == null) return Collections.emptyList();

      ourSpecs.put(file, plist);
    }

    return doReadSpecs(file, plist, specType, specFactory);
  }

  public static <T> List<T> readSpecs(@NotNull Plist plist,
                                      @Nullable @NonNls String specType,
                                      Factory<T> specFactory) {
    return doReadSpecs(null, plist, specType, specFactory);
  }

  private static <T> List<T> doReadSpecs(@Nullable Path file,
                                         @NotNull Plist plist,
                                         @Nullable @NonNls String specType,
                                         Factory<T> specFactory) {
    final List<T> result = new ArrayList<>();

    // If the root itself is not a matching spec, look through its nested entries
    if (specType == null || !addMatchingSpec(specType, specFactory, plist, result)) {
      // With a null specType the root is never tried and every nested dictionary goes to the
      // factory. With a type, nested entries are scanned only if the root's Type differs or its
      // factory returns null.
      for (Plist pList : plist.getObjects(Plist.class)) {
        // A bad nested entry is logged and skipped so the others still load; a failure on the root
        // itself is not caught here and reaches the caller.
        try {
          addMatchingSpec(specType, specFactory, pList, result);
        } catch (InvalidSpecException e) {
          if (file != null) {
            XCLog.LOG.error("Invalid plist file: " + file, e);
          } else {
            XCLog.LOG.error("Invalid plist: " + plist, e);
          }
        }
      }
    }

    return result;
  }

  private static <T> boolean addMatchingSpec(@Nullable @NonNls String specType,
                                             Factory<T> specFactory,
                                             Plist pList,
                                             List<T> result) {
    // Returns true only when the type matches and the factory produced a non-null object, which is
    // what stops doReadSpecs from scanning children.
    if (specType == null || specType.equals(pList.getString("Type"))) {
      T element = specFactory.create(pList);
      if (element != null) {
        result.add(element);
        return true;
      }
    }

    return false;
  }

  /**
   * A null result means "not a spec", which is treated the same as a type mismatch.
   */
  @FunctionalInterface
  public interface Factory<T> {
    @Nullable
    T create(@NotNull Plist element) throws InvalidSpecException;
  }
}
