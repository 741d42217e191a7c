/*
 * Wraps an architecture name as a value type. Equality, hash and text all go by the id alone, so a
 * new ArchitectureValue("arm64") equals the shared arm64 constant. getType maps the id to its
 * word-size type.
 */
package com.jetbrains.apple.sdk;

import com.intellij.util.system.CpuArch;
import com.jetbrains.cidr.ArchitectureType;

import java.util.Objects;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * An architecture name as written in build settings (ARCHS and the like).
 */
public final class ArchitectureValue {
  public static final ArchitectureValue i386 = new ArchitectureValue("i386");
  public static final ArchitectureValue x86_64 = new ArchitectureValue("x86_64");
  public static final ArchitectureValue arm64 = new ArchitectureValue("arm64");
  /**
   * The architecture of the machine this runs on.
   */
  public static final ArchitectureValue HOST_ARCH = CpuArch.isArm64() ? arm64 : x86_64;

  @NotNull private final String myId;

  public ArchitectureValue(@NonNls @NotNull String id) {
    myId = id;
  }

  @NotNull
  public String getId() {
    return myId;
  }

  @NotNull
  public ArchitectureType getType() {
    // Uses ArchitectureType.forName. For example, "arm64e" gives ARM64 and "armv7" gives ARM32; an
    // unrecognised id gives UNKNOWN rather than failing.
    return ArchitectureType.forName(myId);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ArchitectureValue && myId.equals(((ArchitectureValue)o).myId);
  }

  @Override
  public int hashCode() {
    // Hashes only myId, in keeping with equals.
    return Objects.hash(myId);
  }

  @Override
  public String toString() {
    return myId;
  }
}
