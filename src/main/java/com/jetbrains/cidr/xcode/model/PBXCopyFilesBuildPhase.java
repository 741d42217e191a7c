/*
 * Models a copy-files build phase with the fixed type COPY_FILES. Because it is a subclass, the
 * superclass constructor does not set "isa". The destination is read from two attributes:
 * "dstSubfolderSpec" is mapped to a DestinationType, and "dstPath" is returned as it is.
 */
package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PBXCopyFilesBuildPhase extends PBXBuildPhase {

  public enum DestinationType {
    ABSOLUTE("0"), PRODUCT_DIRECTORY("16"), EXTENSIONS_DIRECTORY("13"), RESOURCES("7"), FRAMEWORKS("10");

    @NotNull
    private final String mySpec;

    DestinationType(@NotNull String spec) {
      mySpec = spec;
    }

    @NotNull
    public String getSpec() {
      return mySpec;
    }

    @Nullable
    static DestinationType find(@Nullable String spec) {
      // A null spec or a value matching no constant gives null; for example "16" gives
      // PRODUCT_DIRECTORY, while any unlisted value gives null.
      if (spec == null) return null;
      for (DestinationType type: values()) {
        if (type.mySpec.equals(spec)) return type;
      }
      return null;
    }
  }

  public PBXCopyFilesBuildPhase(PBXProjectFile file) {
    super(file, PBXBuildPhase.Type.COPY_FILES);
  }

  @Nullable
  public DestinationType getDestinationType() {
    return DestinationType.find(getString("dstSubfolderSpec", null));
  }

  @Nullable
  public String getDestinationPath() {
    return getString("dstPath", null);
  }

}
