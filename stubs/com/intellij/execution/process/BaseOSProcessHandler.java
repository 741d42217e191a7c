// Stand-in for the host platform's BaseOSProcessHandler: reads an OS process's output on threads of its own
// and tells the listeners, then its exit code.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;
import com.intellij.util.io.BaseOutputReader;

import java.io.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class BaseOSProcessHandler extends ProcessHandler {
  protected final Process myProcess;
  protected final String myCommandLine;
  protected final Charset myCharset;

  public BaseOSProcessHandler(Process process, String commandLine, Charset charset) {
    myProcess = process;
    myCommandLine = commandLine;
    myCharset = charset == null ? StandardCharsets.UTF_8 : charset;
  }

  public Process getProcess() { return myProcess; }

  public String getCommandLine() { return myCommandLine; }

  public Charset getCharset() { return myCharset; }

  protected BaseOutputReader.Options readerOptions() {
    return BaseOutputReader.Options.NON_BLOCKING;
  }

  @Override
  public void startNotify() {
    if (isStartNotified()) return;
    notifyTextAvailable(myCommandLine + "\n", ProcessOutputType.SYSTEM);
    super.startNotify();
    Thread out = reader(myProcess.getInputStream(), ProcessOutputType.STDOUT);
    Thread err = reader(myProcess.getErrorStream(), ProcessOutputType.STDERR);
    Thread waiter = new Thread(() -> {
      try {
        int code = myProcess.waitFor();
        out.join();
        err.join();
        notifyProcessTerminated(code);
      }
      catch (InterruptedException ignored) {
      }
    }, "process waiter: " + myCommandLine);
    waiter.setDaemon(true);
    waiter.start();
  }

  private Thread reader(InputStream stream, Key<?> type) {
    Thread thread = new Thread(() -> {
      try (Reader reader = new InputStreamReader(stream, myCharset)) {
        char[] buffer = new char[8192];
        // Of the reader options, only sendIncompleteLines is read, and the reads block whatever
        // their policy, while the platform's options also choose between blocking and polling
        // reads.
        boolean wholeLines = !readerOptions().sendIncompleteLines();
        StringBuilder line = new StringBuilder();
        int n;
        while ((n = reader.read(buffer)) >= 0) {
          if (n == 0) continue;
          if (!wholeLines) {
            notifyTextAvailable(new String(buffer, 0, n), type);
            continue;
          }
          // the reader's options ask for whole lines: text is passed on a line at a time
          for (int i = 0; i < n; i++) {
            line.append(buffer[i]);
            if (buffer[i] == '\n') {
              notifyTextAvailable(line.toString(), type);
              line.setLength(0);
            }
          }
        }
        if (line.length() > 0) notifyTextAvailable(line.toString(), type);
      }
      catch (IOException ignored) {
      }
    }, "process reader: " + type);
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  @Override
  protected void destroyProcessImpl() {
    myProcess.destroy();
  }

  @Override
  protected void detachProcessImpl() {
    notifyProcessTerminated(0);
  }

  @Override
  public boolean detachIsDefault() {
    return false;
  }

  @Override
  public OutputStream getProcessInput() {
    return myProcess.getOutputStream();
  }
}
