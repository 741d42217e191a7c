/*
 * Picks one BuildSettingEntry out of several conditional entries for the same setting. A
 * LeafSelector keeps only the entries whose conditions of its flavor match one of its actual
 * values, and `and` chains selectors so each filters the output of the previous one. select then
 * takes the entry with the highest weight among those that remain. Because nil() has no flavor and
 * no values, every condition fails for it, so it keeps only entries that have no conditions at
 * all.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class BuildSettingSelector {
  protected abstract List<BuildSettingEntry> retainSuitable(@NotNull Collection<BuildSettingEntry> settings);

  @Nullable
  public BuildSettingEntry select(@NotNull Collection<BuildSettingEntry> settings) {
    BuildSettingEntry best = null;
    // The `best == null` check lets the first entry win even when its weight is below -1.
    int bestWeight = -1;
    for (final BuildSettingEntry entry : retainSuitable(settings)) {
      final int weight = entry.getWeight();
      // With `<=`, ties go to the later entry: for weights 2, 5, 5 the third entry is chosen. The
      // order that retainSuitable returns therefore decides ties.
      if (best == null || bestWeight <= weight) {
        best = entry;
        bestWeight = weight;
      }
    }
    return best;
  }

  @NotNull
  public BuildSettingSelector and(@Nullable BuildSettingSelector other) {
    // A null argument returns this selector unchanged, so callers can chain optional selectors
    // without null checks.
    return other == null ? this : new AndSelector(this, other);
  }

  @NotNull
  public static BuildSettingSelector nil() {
    // A null flavor means every condition is tested against an empty value list, so any entry that
    // has a condition is dropped.
    return new LeafSelector(null, Collections.emptyList());
  }

  @NotNull
  public static BuildSettingSelector sdk(@Nullable AppleSdk sdk) {
    // With a null sdk the list is empty, which drops every entry carrying an "sdk" condition while
    // keeping entries that have only other flavors.
    return new LeafSelector("sdk", sdk == null ? Collections.emptyList() : Collections.singletonList(sdk.getName()));
  }

  @NotNull
  public static BuildSettingSelector arch(@Nullable Collection<ArchitectureValue> arches) {
    // A null collection behaves like an empty one: entries with an "arch" condition are dropped.
    List<String> values = Collections.emptyList();
    if (arches != null) {
      values = new ArrayList<>(arches.size());
      for (ArchitectureValue ai : arches) {
        values.add(ai.getId());
      }
    }
    return new LeafSelector("arch", values);
  }

  private static class AndSelector extends BuildSettingSelector {
    private final BuildSettingSelector myLeft;
    private final BuildSettingSelector myRight;

    AndSelector(@NotNull BuildSettingSelector left, @NotNull BuildSettingSelector right) {
      myLeft = left;
      myRight = right;
    }

    @Override
    protected List<BuildSettingEntry> retainSuitable(@NotNull Collection<BuildSettingEntry> settings) {
      // Left filters first and right filters what left kept, so an entry survives only if it
      // passes both.
      return myRight.retainSuitable(myLeft.retainSuitable(settings));
    }
  }

  private static class LeafSelector extends BuildSettingSelector {
    @Nullable private final String myFlavor;
    @NotNull private final List<String> myActualValues;

    LeafSelector(@Nullable @NonNls String flavor, @NotNull List<String> actualValues) {
      myFlavor = flavor;
      myActualValues = actualValues;
    }

    @Override
    protected List<BuildSettingEntry> retainSuitable(@NotNull Collection<BuildSettingEntry> settings) {
      final List<BuildSettingEntry> result = new ArrayList<>(settings.size());
      entryLoop:
      for (BuildSettingEntry entry : settings) {
        for (BuildSettingEntry.ConditionSpec condition : entry.getConditions()) {
          // Conditions of other flavors do not affect the result, so an entry with only an "sdk"
          // condition passes an arch selector untouched.
          if (myFlavor != null && !myFlavor.equals(condition.getFlavor())) {
            continue; // simply ignore not interesting flavors
          }
          boolean matches = false;
          // One matching value is enough. With values [arm64, x86_64], a condition that matches
          // x86_64 keeps the entry.
          for (final String actualValue : myActualValues) {
            if (condition.matches(actualValue)) {
              matches = true;
              break;
            }
          }
          if (!matches) {
            // The selector and the entry are different in the value of the corresponding build setting
            // so that the entry should be omitted
            continue entryLoop;
          }
        }
        // the entry is suitable
        result.add(entry);
      }
      // Entries that pass are kept in input order, which select relies on to break ties.
      return result;
    }
  }
}
