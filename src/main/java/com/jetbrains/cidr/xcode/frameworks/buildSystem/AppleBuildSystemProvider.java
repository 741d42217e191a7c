package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds build-system specs of one domain and finds them by type, identifier or reference.
 */
public interface AppleBuildSystemProvider {
  @NotNull
  List<AppleBuildSystem> getBuildSystems();

  @Nullable
  String getDomain();

  @Nullable
  AppleBuildSystem findBuildSystem(@Nullable AppleBuildSystem.Type type, @Nullable String domain);

  @Nullable
  AppleBuildSystem findBuildSystem(@Nullable String id, @Nullable String domain);

  @Nullable
  AppleBuildSystem findBuildSystemByRef(@Nullable String ref);
}
