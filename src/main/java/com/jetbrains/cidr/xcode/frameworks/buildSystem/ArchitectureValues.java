/*
 * Maps requested build architectures to the architectures used for simulator builds. On Intel
 * 64-bit hosts each one is replaced by counterparts chosen by bit width, while on other hosts each
 * maps to itself. Results go into an immutable set in first-seen order.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.google.common.collect.ImmutableSet;
import com.intellij.util.system.CpuArch;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.ArchitectureType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ArchitectureValues {
  @NotNull
  public static Set<ArchitectureValue> getSimulatorBuildArchs(@NotNull Collection<ArchitectureValue> buildArchs) {
    ImmutableSet.Builder<ArchitectureValue> builder = ImmutableSet.builderWithExpectedSize(3);
    for (ArchitectureValue buildArch : buildArchs) {
      List<ArchitectureValue> architectures = getSimulatorArchsFor(buildArch);
      if (architectures != null) {
        for (ArchitectureValue archValue : architectures) {
          // Prefer architectures listed in buildArchs
          if (!archValue.equals(buildArch) && buildArchs.contains(archValue)) continue;
          builder.add(archValue);
        }
      }
      else {
        // Architectures of unknown type or unhandled bit width are kept unchanged.
        builder.add(buildArch);
      }
    }
    return builder.build();
  }

  /**
   * @return null if no substitution is available for the given architecture.
   */
  @Nullable
  private static List<ArchitectureValue> getSimulatorArchsFor(@NotNull ArchitectureValue buildArch) {
    if (!CpuArch.isIntel64()) {
      return Collections.singletonList(buildArch);
    }

    ArchitectureType type = buildArch.getType();
    if (type == ArchitectureType.UNKNOWN) {
      return null;
    }

    // 32-bit maps to i386, and 64-bit maps to both arm64 and x86_64.
    return switch (type.getBits()) {
      case 32 -> Collections.singletonList(ArchitectureValue.i386);
      case 64 -> Arrays.asList(ArchitectureValue.arm64, ArchitectureValue.x86_64);
      default -> null;
    };
  }
}
