/*
 * Builds an enum-typed build setting specification and keeps its allowed values as a read-only
 * list of strings. Raw entries are accepted either as plain strings or as Dictionary objects
 * carrying a "Value" string; any other entry is silently dropped.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.jetbrains.cidr.xcode.Dictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumBuildSettingSpecification extends BuildSettingSpecification {
  @NotNull private final List<String> myValues;

  public EnumBuildSettingSpecification(@NotNull String name,
                                       @NotNull List<Object> values,
                                       @Nullable String displayName,
                                       @Nullable String description,
                                       @Nullable String uiType,
                                       @Nullable String category,
                                       @Nullable Object defaultValue) {
    super(BuildSettingSpecification.Type.ENUM, name, displayName, description, uiType, category, defaultValue);

    // Input order is preserved. For example, ["a", {Value: "b"}, 5, {Title: "c"}] yields ["a",
    // "b"], because the number and the dictionary without a Value are skipped.
    List<String> enumValues = new ArrayList<>(values.size());
    for (Object value : values) {
      if (value instanceof String) {
        enumValues.add((String) value);
      }
      else if (value instanceof Dictionary) {
        String s = ((Dictionary)value).getString("Value");
        if (s != null) {
          enumValues.add(s);
        }
      }
    }
    // The wrapper stops callers from changing the values through getValues(), and the backing list
    // is never exposed.
    myValues = Collections.unmodifiableList(enumValues);
  }

  @NotNull
  public List<String> getValues() {
      return myValues;
  }
}
