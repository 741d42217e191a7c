// Stand-in for the host platform's CapturingProcessHandler: runs a process to its end and keeps what it printed.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.util.Key;

public class CapturingProcessHandler extends OSProcessHandler {
  private final ProcessOutput myOutput = new ProcessOutput();

  public CapturingProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
    super(commandLine);
    addProcessListener(new ProcessListener() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        // Only the exact STDOUT and STDERR keys are captured here; the platform's handler also
        // keeps text whose output type is a subtype of them, such as colored output.
        if (outputType == ProcessOutputType.STDOUT) myOutput.appendStdout(event.getText());
        else if (outputType == ProcessOutputType.STDERR) myOutput.appendStderr(event.getText());
      }

      @Override
      public void processTerminated(ProcessEvent event) {
        myOutput.setExitCode(event.getExitCode());
      }
    });
  }

  public ProcessOutput runProcess() {
    startNotify();
    waitFor();
    return myOutput;
  }

  public ProcessOutput runProcess(int timeoutInMilliseconds) {
    return runProcess(timeoutInMilliseconds, true);
  }

  public ProcessOutput runProcess(int timeoutInMilliseconds, boolean destroyOnTimeout) {
    startNotify();
    if (!waitFor(timeoutInMilliseconds)) {
      myOutput.setTimeout();
      if (destroyOnTimeout) destroyProcess();
    }
    return myOutput;
  }
}
