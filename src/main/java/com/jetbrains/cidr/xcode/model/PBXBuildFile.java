/*
 * Model object for a build file entry of an Xcode project, which may point at a file reference or
 * at a Swift package product and belongs to a build phase of a target. Accessors read its fileRef,
 * productRef and settings attributes. The owning target and phase are not stored here; they are
 * looked up from the project file on each call through getTargetAndPhase. getComment joins the
 * referenced item's comment with the phase comment.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.pbxproj.ObjectReference;
import com.jetbrains.cidr.xcode.pbxproj.PbxId;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PBXBuildFile extends PBXObject {
  public PBXBuildFile(final PBXProjectFile project) {
    super(project);
  }

  @Override
  public String getComment() {
    final PBXReference fileRef = getFileRef();
    final XCSwiftPackageProductDependency productRef = getProductRef();
    final PBXBuildPhase buildPhase = getPhase();
    // A descriptive comment needs both a referenced item and a phase, and fileRef wins over
    // productRef when both are set, giving text like "<ref comment> in <phase comment>". If the
    // referenced item has no comment the result is null rather than the base comment.
    if ((fileRef != null || productRef != null) && buildPhase != null) {
      String refName = fileRef != null ? fileRef.getComment() : productRef.getComment();
      if (refName == null) {
        return null;
      }
      return refName + " in " + buildPhase.getComment();
    }
    return super.getComment();
  }

  @Nullable
  public PBXReference getFileRef() {
    return resolveAttribute("fileRef", PBXReference.class);
  }

  @Nullable
  public XCSwiftPackageProductDependency getProductRef() {
    return resolveAttribute("productRef", XCSwiftPackageProductDependency.class);
  }

  @Nullable
  public PbxId getFileRefId() {
    final Object attribute = getAttribute("fileRef", null);
    // Reads the raw attribute and returns the referenced id without looking the object up; any
    // value that is not an ObjectReference gives null.
    return attribute instanceof ObjectReference ? ((ObjectReference)attribute).getId() : null;
  }

  @Nullable
  public PbxId getProductRefId() {
    final Object attribute = getAttribute("productRef", null);
    return attribute instanceof ObjectReference ? ((ObjectReference)attribute).getId() : null;
  }

  @Nullable
  public VirtualFile findFile() {
    final PBXReference fileRef = getFileRef();
    return fileRef == null ? null : fileRef.findFile();
  }

  @Nullable
  public PBXTarget getTarget() {
    // Each call recomputes the target and phase through the project file, and Pair.getFirst
    // returns null for a null pair.
    return Pair.getFirst(getTargetAndPhase());
  }

  @Nullable
  public PBXBuildPhase getPhase() {
    return Pair.getSecond(getTargetAndPhase());
  }

  @Nullable
  public PBXBuildPhase.PhaseType getPhaseType() {
    final PBXBuildPhase phase = getPhase();
    return phase == null ? null : phase.getType();
  }

  @Nullable
  public Pair<PBXTarget, PBXBuildPhase> getTargetAndPhase() {
    return getFile().getTargetAndPhase(this);
  }

  @Nullable
  public Object getSetting(@NotNull @NonNls String settingName) {
    // A missing settings dictionary is treated as empty, so both an absent dictionary and an
    // absent key give null.
    return getDictionary("settings", Dictionary.EMPTY_DICTIONARY).get(settingName);
  }

  @Nullable
  public String getStringSetting(@NotNull @NonNls String settingName) {
    final Object value = getSetting(settingName);
    return value == null ? null : value.toString();
  }

  @Override
  public boolean accept(@NotNull PbxObjectVisitor visitor) {
    return visitor.visitBuildFile(this);
  }
}
