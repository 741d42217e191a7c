package com.jetbrains.cidr;

/**
 * The word size of a CPU architecture.
 */
public enum ArchitectureType {
  I386(32), X86_64(64), ARM32(32), ARM64(64), UNKNOWN(0);

  private final int myBits;

  ArchitectureType(int bits) {
    myBits = bits;
  }

  public int getBits() {
    return myBits;
  }

  /**
   * The type of an architecture name as build settings write it (i386, x86_64, armv7, arm64, arm64e,
   * arm64_32, ...).
   */
  public static ArchitectureType forName(String name) {
    if (name == null) return UNKNOWN;
    switch (name) {
      case "i386":
        return I386;
      case "x86_64":
      case "x86_64h":
        return X86_64;
      case "arm64_32":
        return ARM32;
      default:
        if (name.startsWith("arm64")) return ARM64;
        if (name.startsWith("armv")) return ARM32;
        return UNKNOWN;
    }
  }
}
