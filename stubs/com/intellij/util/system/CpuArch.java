// Stand-in for the host platform's CpuArch: the processor architecture the JVM runs on.
package com.intellij.util.system;

public enum CpuArch {
  X86, X86_64, ARM32, ARM64, OTHER, UNKNOWN;

  public static final CpuArch CURRENT = fromString(System.getProperty("os.arch"));

  public static CpuArch fromString(String arch) {
    if (arch == null) return UNKNOWN;
    switch (arch) {
      case "x86_64": case "amd64": return X86_64;
      case "i386": case "x86": return X86;
      case "aarch64": case "arm64": return ARM64;
      case "arm": return ARM32;
      default: return OTHER;
    }
  }

  public static boolean isIntel32() { return CURRENT == X86; }

  public static boolean isIntel64() { return CURRENT == X86_64; }

  public static boolean isIntel() { return CURRENT == X86 || CURRENT == X86_64; }

  public static boolean isArm32() { return CURRENT == ARM32; }

  public static boolean isArm64() { return CURRENT == ARM64; }

  public static boolean isArm() { return CURRENT == ARM32 || CURRENT == ARM64; }

  public static boolean is32Bit() { return CURRENT == X86 || CURRENT == ARM32; }

  /** Whether the JVM runs under a translation layer; this host never reports one. */
  public static boolean isEmulated() { return false; }
}
