// Stand-in for a debugger's suspend context: a live process of this machine as it is now, its threads read from /proc
// (name and id, the main thread active) and each thread's frames from its kernel stack (/proc/<pid>/task/<tid>/stack),
// else its wait channel, else its state.
package com.intellij.xdebugger.impl;

import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Unlike a debugger's suspend context, the process keeps running: its threads and frames are read
 * once, in the constructor, and each thread's frames are the kernel's functions, not the program's
 * own.
 */
public final class ProcessSuspendContext extends XSuspendContext {
  private final XExecutionStack[] myStacks;
  private final XExecutionStack myActive;

  /** Reads the threads of the process [pid]; throws when there is no such process. */
  public ProcessSuspendContext(long pid) throws IOException {
    Path tasks = Path.of("/proc", Long.toString(pid), "task");
    if (!Files.isDirectory(tasks)) throw new IOException("No process with pid " + pid);
    List<XExecutionStack> stacks = new ArrayList<>();
    XExecutionStack active = null;
    try (Stream<Path> list = Files.list(tasks)) {
      for (Path task : list.sorted(Comparator.comparingLong(p -> Long.parseLong(p.getFileName().toString()))).toList()) {
        ThreadStack stack = new ThreadStack(read(task.resolve("comm")).trim() + " " + task.getFileName(), framesOf(task));
        stacks.add(stack);
        // The active stack is the main thread, whose id equals the process id, not a thread that
        // stopped at a breakpoint.
        if (task.getFileName().toString().equals(Long.toString(pid))) active = stack;
      }
    }
    myStacks = stacks.toArray(new XExecutionStack[0]);
    myActive = active;
  }

  @Override
  public XExecutionStack getActiveExecutionStack() {
    return myActive;
  }

  @Override
  public XExecutionStack[] getExecutionStacks() {
    return myStacks.clone();
  }

  // innermost first: "[<0>] futex_wait_queue+0x.../0x..." gives futex_wait_queue
  private static List<XStackFrame> framesOf(Path task) {
    List<XStackFrame> frames = new ArrayList<>();
    for (String line : read(task.resolve("stack")).split("\n")) {
      String name = line.replaceFirst("^\\[<[0-9a-f]+>\\]\\s*", "").replaceFirst("\\+0x.*$", "").trim();
      if (!name.isEmpty()) frames.add(new Frame(name));
    }
    String channel = read(task.resolve("wchan")).trim();
    if (frames.isEmpty() && !channel.isEmpty() && !channel.equals("0")) frames.add(new Frame(channel));
    String stat = read(task.resolve("stat"));
    if (frames.isEmpty()) frames.add(new Frame("state " + stat.substring(stat.lastIndexOf(')') + 1).trim().split(" ")[0]));
    return frames;
  }

  private static String read(Path file) {
    try {
      return Files.readString(file);
    }
    catch (IOException | RuntimeException e) {
      return "";
    }
  }

  private static final class ThreadStack extends XExecutionStack {
    private final List<XStackFrame> myFrames;

    ThreadStack(String displayName, List<XStackFrame> frames) {
      super(displayName);
      myFrames = frames;
    }

    @Override
    public XStackFrame getTopFrame() {
      return myFrames.get(0);
    }

    @Override
    public void computeStackFrames(int firstFrameIndex, XStackFrameContainer container) {
      container.addStackFrames(myFrames.subList(Math.min(firstFrameIndex, myFrames.size()), myFrames.size()), true);
    }
  }

  private static final class Frame extends XStackFrame {
    private final String myName;

    Frame(String name) {
      myName = name;
    }

    @Override
    public String toString() {
      return myName;
    }
  }
}
