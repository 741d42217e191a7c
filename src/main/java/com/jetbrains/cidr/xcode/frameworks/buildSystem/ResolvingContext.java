/*
 * Carries the shared state of one build-setting resolution: the resolve kind, an escape-in-group
 * flag, the set of settings being resolved, the set whose values are being fetched, and a stack of
 * value providers for each setting name. Callers bracket work with startResolving/finishResolving
 * and startGettingValue/finishGettingValue, and push providers with setValueSource.
 * finishResolving pops the newest provider for that name, so pushes and finishes are meant to pair
 * up. Contexts returned by childContext use the same sets and provider map, so nested resolution
 * sees and updates the same in-progress state.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.intellij.util.containers.MultiMap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ResolvingContext {

  public enum ResolveKind {STRING, PATH}

  @NotNull
  private final ResolveKind myResolveKind;
  @NotNull private final Set<String> myCurrentlyResolving;
  @NotNull private final Set<String> myCurrentlyGettingValue;
  @NotNull private final MultiMap<String, BuildSettingValuesProvider> myValueSources;

  private final boolean myShouldEscapeInGroup;

  ResolvingContext() {
    this(ResolveKind.STRING);
  }

  ResolvingContext(boolean shouldEscapeInGroup) {
    this(ResolveKind.STRING, shouldEscapeInGroup);
  }

  ResolvingContext(@NotNull ResolveKind resolveKind) {
    this(resolveKind, false);
  }

  ResolvingContext(@NotNull ResolveKind resolveKind, boolean shouldEscapeInGroup) {
    this(resolveKind, shouldEscapeInGroup, new HashSet<>(), new HashSet<>(), new MultiMap<>());
  }

  private ResolvingContext(@NotNull ResolveKind kind,
                           boolean shouldEscapeInGroup,
                           @NotNull Set<String> currentlyResolving,
                           @NotNull Set<String> currentlyGettingValue,
                           @NotNull MultiMap<String, BuildSettingValuesProvider> valueSources) {
    myResolveKind = kind;
    myShouldEscapeInGroup = shouldEscapeInGroup;
    myValueSources = valueSources;
    myCurrentlyResolving = currentlyResolving;
    myCurrentlyGettingValue = currentlyGettingValue;
  }

  @NotNull
  public ResolvingContext childContext(boolean asPartOfGroup) {
    // Only a group child of an escaping context gets a new object, with escaping turned off; the
    // three collections are passed by reference, so cycle tracking spans parent and child. Any
    // other call returns this same instance.
    if (asPartOfGroup && myShouldEscapeInGroup) {
      return new ResolvingContext(myResolveKind, false, myCurrentlyResolving, myCurrentlyGettingValue, myValueSources);
    }

    return this;
  }

  public boolean shouldEscapeInGroup() {
    return myShouldEscapeInGroup;
  }

  @NotNull
  public ResolveKind getResolveKind() {
    return myResolveKind;
  }

  public void startResolving(@NotNull String settingName) {
    myCurrentlyResolving.add(settingName);
  }

  public void finishResolving(@NotNull String settingName) {
    myCurrentlyResolving.remove(settingName);
    // The cast treats the MultiMap values as a List so that the last-added provider can be
    // dropped, which makes the providers a stack per name; if nothing was pushed, nothing is
    // removed.
    final List<BuildSettingValuesProvider> valueSources = (List<BuildSettingValuesProvider>)myValueSources.get(settingName);
    if (!valueSources.isEmpty())
      valueSources.remove(valueSources.size() - 1);
  }

  public void setValueSource(@NotNull String settingName, @NotNull BuildSettingValuesProvider source) {
    myValueSources.putValue(settingName, source);
  }

  public boolean isTopLevelGetValue(@NotNull String settingName) {
    return myValueSources.get(settingName).isEmpty();
  }

  public boolean isTopLevelResolve(@NotNull String settingName) {
    // True when no other setting is in progress: nothing is being resolved, or only settingName
    // itself is, and no value fetch is under way. For example, resolving A with {A} in the set
    // gives true, but with {A, B} it gives false.
    return (myCurrentlyResolving.isEmpty() || myCurrentlyResolving.size() == 1 && myCurrentlyResolving.contains(settingName)) &&
           myCurrentlyGettingValue.isEmpty();
  }

  @Nullable
  public BuildSettingValuesProvider getValueSource(@NotNull String settingName) {
    final List<BuildSettingValuesProvider> list = (List<BuildSettingValuesProvider>)myValueSources.get(settingName);
    // Returns the most recently pushed provider, which belongs to the innermost active resolution
    // of this name, or null when none was pushed.
    return list.isEmpty() ? null : list.get(list.size() - 1);
  }

  public void startGettingValue(@NotNull String settingName) {
    myCurrentlyGettingValue.add(settingName);
  }

  public void finishGettingValue(@NotNull String settingName) {
    myCurrentlyGettingValue.remove(settingName);
  }

  public boolean isGettingValueOrResolving(@NotNull String settingName) {
    // Lets callers detect a setting that refers back to itself through either phase before they
    // recurse into it.
    return myCurrentlyResolving.contains(settingName) || myCurrentlyGettingValue.contains(settingName);
  }
}
