/*
 * Models one build phase in the Xcode project object graph, tagged with a PhaseType that is either
 * a known Type constant or an UnknownPhaseType carrying an unrecognised name, so unfamiliar phase
 * names are kept rather than lost. The phase's file list lives in the "files" attribute: reading
 * resolves the entries to PBXBuildFile objects, while adding and removing work on raw object
 * references matched by id. When the class itself is instantiated, not a subclass, the constructor
 * also derives the "isa" attribute from the type name.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.util.NlsSafe;
import com.jetbrains.cidr.xcode.pbxproj.ObjectReference;
import com.jetbrains.cidr.xcode.pbxproj.PbxId;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PBXBuildPhase extends PBXObject {
  public interface PhaseType {
    @NotNull
    @NlsSafe String getName();
  }

  public enum Type implements PhaseType {
    COPY_FILES("CopyFiles"),
    FRAMEWORKS("Frameworks"),
    HEADERS("Headers"),
    RESOURCES("Resources"),
    SHELL_SCRIPT("ShellScript"),
    APPLE_SCRIPT("AppleScript"),
    SOURCES("Sources"),
    REZ("Rez");

    @NonNls
    @NotNull
    private final String myName;

    Type(@NonNls @NotNull String name) {
      myName = name;
    }

    @Override
    @NotNull
    public String getName() {
      return myName;
    }

    /**
     * Returns null for names not in the enum; use fromName when a non-null type is needed.
     */
    @Nullable
    public static PBXBuildPhase.Type typeFromName(@NotNull String name) {
      for (Type type : values()) {
        if (name.equals(type.myName)) {
          return type;
        }
      }
      return null;
    }

    /**
     * Same linear name match as typeFromName, but falls back to a new UnknownPhaseType, so the
     * result is never null and its getName returns the input string.
     */
    public static PBXBuildPhase.PhaseType fromName(@NotNull String name) {
      for (Type type : values()) {
        if (name.equals(type.myName)) {
          return type;
        }
      }
      return new UnknownPhaseType(name);
    }
  }

  @NotNull
  private final PhaseType myType;

  public PBXBuildPhase(PBXProjectFile file, @NotNull PhaseType type) {
    super(file);
    myType = type;
    // Only exact PBXBuildPhase instances get "isa" set here; subclasses such as
    // PBXCopyFilesBuildPhase skip this. For example, Type.SOURCES yields "PBXSourcesBuildPhase".
    if (getClass() == PBXBuildPhase.class) {
      setAttribute("isa", String.format("PBX%sBuildPhase", type.getName()));
    }
  }

  @Override
  public String getComment() {
    // An explicit "name" attribute wins; otherwise the type name is used, e.g. "Frameworks".
    final String name = getString("name", null);
    return name == null ? myType.getName() : name;
  }

  @NotNull
  public PhaseType getType() {
    return myType;
  }

  @NotNull
  public List<PBXBuildFile> getFiles() {
    return resolveAttributeList("files", PBXBuildFile.class);
  }

  public void addFile(@NotNull ObjectReference file) {
    addToAttributeList("files", file);
  }

  public void removeFile(@NotNull PbxId id) {
    // Entries are matched as ObjectReference values whose id equals the given id.
    removeFromAttributeList(
      "files", ObjectReference.class, reference -> {
        return id.equals(reference.getId());
      }
    );
  }

  private static class UnknownPhaseType implements PhaseType {
    @NotNull
    private final String myName;

    UnknownPhaseType(@NotNull String name) {
      myName = name;
    }

    @NotNull
    @Override
    public String getName() {
      return myName;
    }

    /**
     * Equality and hashCode use only the name, so two fromName calls with the same unknown name
     * give equal types even though each call creates a new instance.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      final UnknownPhaseType that = (UnknownPhaseType)o;

      return myName.equals(that.myName);
    }

    @Override
    public int hashCode() {
      return myName.hashCode();
    }
  }
}
