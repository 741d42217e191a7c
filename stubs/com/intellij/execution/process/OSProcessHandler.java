// Stand-in for the host platform's OSProcessHandler: starts a command line and handles its process.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;

public class OSProcessHandler extends BaseOSProcessHandler {
  public OSProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
    super(commandLine.createProcess(), commandLine.getCommandLineString(), commandLine.getCharset());
  }

  public OSProcessHandler(Process process, String commandLine) {
    super(process, commandLine, null);
  }

  /** A handler whose process output is not logged. */
  public static class Silent extends OSProcessHandler {
    public Silent(GeneralCommandLine commandLine) throws ExecutionException {
      super(commandLine);
    }
  }
}
