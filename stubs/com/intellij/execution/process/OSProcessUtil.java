// Stand-in for the host platform's OSProcessUtil: process ids and killing a process with its children.
package com.intellij.execution.process;

public final class OSProcessUtil {
  private OSProcessUtil() {
  }

  public static int getProcessID(Process process) {
    return (int)process.pid();
  }

  public static int getCurrentProcessId() {
    return (int)ProcessHandle.current().pid();
  }

  public static boolean killProcessTree(Process process) {
    process.descendants().forEach(ProcessHandle::destroyForcibly);
    process.destroyForcibly();
    return true;
  }

  public static void killProcess(int pid) {
    ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
  }

  public static String getApplicationPid() {
    return String.valueOf(ProcessHandle.current().pid());
  }
}
