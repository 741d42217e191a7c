/*
 * Collects what changed during one model update: a bit mask of change kinds plus lazily created
 * sets of invalidated file paths and changed references. The mutators only add and never clear, so
 * one instance describes one batch of changes, which readers take from the getters.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.util.containers.CollectionFactory;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Notifications {
  /**
   * Each constant is a distinct power of two so kinds combine with bitwise OR; for example,
   * targets plus references changed gives 2 | 4 = 6, and a kind is tested with getChanges() &
   * FLAG.
   */
  public static final int PROJECTS_CHANGED = 1;
  public static final int TARGETS_CHANGED = 2;
  public static final int REFS_CHANGED = 4;
  public static final int BUILD_FILES_CHANGED = 8;
  public static final int BUILD_SETTINGS_CHANGED = 16;

  private int myChanges = 0;

  /**
   * Both sets stay null until their first add, so their getters return null rather than an empty
   * set when nothing was recorded.
   */
  @Nullable
  private Set<String> myChangedFiles;
  @Nullable
  private Set<PBXReference> myChangedReferences;

  public void projectsChanged() {
    myChanges |= PROJECTS_CHANGED;
  }

  public void targetsChanged() {
    myChanges |= TARGETS_CHANGED;
  }

  public void referencesChanged() {
    myChanges |= REFS_CHANGED;
  }

  public void buildFilesChanged() {
    myChanges |= BUILD_FILES_CHANGED;
  }

  public void buildSettingsChanged() {
    myChanges |= BUILD_SETTINGS_CHANGED;
  }

  public boolean didChangeReference(@NotNull PBXObject object) {
    // Accepts any PBXObject, but only objects that were earlier added as changed references can
    // match.
    return myChangedReferences != null && myChangedReferences.contains(object);
  }

  public void addChangedReference(@NotNull final PBXReference reference) {
    if (myChangedReferences == null) {
      myChangedReferences = new HashSet<>();
    }
    myChangedReferences.add(reference);
  }

  public void addInvalidatedFile(@NotNull final String fileName) {
    if (myChangedFiles == null) {
      // The platform file-path set is used instead of a plain HashSet so that paths are compared
      // by that factory's file-system rules.
      myChangedFiles = CollectionFactory.createFilePathSet();
    }
    myChangedFiles.add(fileName);
  }

  public int getChanges() {
    return myChanges;
  }

  @Nullable
  public Set<String> getChangedFiles() {
    return myChangedFiles;
  }

  @Nullable
  public Set<PBXReference> getChangedReferences() {
    return myChangedReferences;
  }
}
