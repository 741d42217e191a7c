/*
 * Holds one conditional assignment of a build setting: the setting name, a set of flavor=pattern
 * conditions and a value. Each condition tests a string against an Ant-style wildcard pattern.
 * getWeight gives a number that grows as the patterns get more specific. Equality and hashing use
 * the name and the conditions but not the value.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class BuildSettingEntry
{
  /**
   * A single condition: a flavor key and the Ant-style pattern that the flavor's value must fit.
   */
  public static class ConditionSpec {
    @NotNull
    private final String myFlavor;
    @NotNull
    private final String myPattern;

    public ConditionSpec(@NotNull String flavor, @NotNull String pattern) {
      myFlavor = flavor;
      myPattern = pattern;
    }

    @NotNull
    public String getFlavor() {
      return myFlavor;
    }

    public boolean matches(@Nullable String value) {
      // Null is treated as the empty string, so only a pattern that matches "" (such as "*")
      // accepts it; the pattern is converted to a regex on every call.
      return StringUtil.notNullize(value).matches(FileUtil.convertAntToRegexp(myPattern));
    }

    @Override
    public String toString() {
      // Gives "flavor=pattern", which BuildSettingEntry.toString places inside brackets.
      return myFlavor + "=" + myPattern;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      final ConditionSpec spec = (ConditionSpec)o;

      if (!myFlavor.equals(spec.myFlavor)) return false;
      if (!myPattern.equals(spec.myPattern)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      return 31 * myFlavor.hashCode() + myPattern.hashCode();
    }
  }

  @NotNull
  private final String mySettingName;
  @NotNull
  private final Set<ConditionSpec> myConditions;
  @NotNull
  private final Object myValue;

  BuildSettingEntry(@NotNull String settingName,
                    @NotNull Set<ConditionSpec> conditions,
                    @NotNull Object value) {
    mySettingName = settingName;
    myConditions = conditions;
    myValue = value;
  }

  @NotNull
  public Collection<ConditionSpec> getConditions() {
    return myConditions;
  }

  @NotNull
  public Object getValue() {
    return myValue;
  }

  /**
   * Example: the condition "iphone*" weighs 6 literals × 2 = 12, "iphone?" weighs 13, and a bare
   * "*" weighs 0, which still ranks above the -1 of an entry without conditions.
   */
  public int getWeight() {
    // An entry without conditions weighs less than any entry with conditions
    if (myConditions.isEmpty()) return -1;
    int weight = 0;
    for (ConditionSpec condition : myConditions) {
      for (int i = 0; i < condition.myPattern.length(); i ++) {
        char c = condition.myPattern.charAt(i);
        // '*' adds nothing, '?' adds 1, any literal character adds 2
        if (c != '*') {
          weight += (c == '?' ? 1 : 2);
        }
      }
    }
    return weight;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(mySettingName);
    for (ConditionSpec cond : myConditions) {
      sb.append("[").append(cond).append("]");
    }
    // The result looks like "ARCHS[sdk=iphone*]=arm64", with one bracket for each condition.
    sb.append("=").append(myValue);
    return sb.toString();
  }

  /**
   * The value is left out, so two entries with the same setting and the same conditions are equal
   * even when their values differ.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final BuildSettingEntry that = (BuildSettingEntry)o;

    if (!mySettingName.equals(that.mySettingName)) return false;
    if (!myConditions.equals(that.myConditions)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same two fields that equals compares, which keeps hashing consistent with
    // equality.
    int result = mySettingName.hashCode();
    return 31 * result + myConditions.hashCode();
  }
}
