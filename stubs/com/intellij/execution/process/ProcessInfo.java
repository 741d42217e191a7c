// Stand-in for the host platform's ProcessInfo: a running process's pid, command line, executable and arguments.
package com.intellij.execution.process;

public final class ProcessInfo {
  private final int myPid;
  private final String myCommandLine;
  private final String myExecutableName;
  private final String myArgs;
  private final String myExecutablePath;

  public ProcessInfo(int pid, String commandLine, String executableName, String args, String executablePath) {
    myPid = pid;
    myCommandLine = commandLine;
    myExecutableName = executableName;
    myArgs = args;
    myExecutablePath = executablePath;
  }

  public int getPid() { return myPid; }

  public String getCommandLine() { return myCommandLine; }

  public String getExecutableName() { return myExecutableName; }

  public String getArgs() { return myArgs; }

  public String getExecutablePath() { return myExecutablePath; }
}
