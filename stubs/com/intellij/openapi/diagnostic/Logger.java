// Stand-in for the host platform's Logger: writes lines to idea.log under PathManager's log path,
// and warnings and errors to standard error too; errors go to the MessagePool for the errors dialog.
package com.intellij.openapi.diagnostic;

import com.intellij.openapi.application.PathManager;

import java.io.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Logger {
  private static final ConcurrentHashMap<String, Logger> ourLoggers = new ConcurrentHashMap<>();
  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS");
  private static PrintWriter ourWriter;
  private static String ourWriterPath;

  public static Logger getInstance(String category) {
    return ourLoggers.computeIfAbsent(category, FileLogger::new);
  }

  public static Logger getInstance(Class<?> cl) {
    return getInstance("#" + cl.getName());
  }

  /** The log file this process writes: idea.log under the log path. */
  public static File getLogFile() {
    return new File(PathManager.getLogPath(), "idea.log");
  }

  public abstract boolean isDebugEnabled();

  public abstract boolean isTraceEnabled();

  public abstract void setLevel(LogLevel level);

  protected abstract void log(LogLevel level, String message, Throwable t);

  public void trace(String message) { log(LogLevel.TRACE, message, null); }

  public void trace(Throwable t) { log(LogLevel.TRACE, t == null ? null : t.getMessage(), t); }

  public void debug(String message) { log(LogLevel.DEBUG, message, null); }

  public void debug(Throwable t) { log(LogLevel.DEBUG, t == null ? null : t.getMessage(), t); }

  public void debug(String message, Throwable t) { log(LogLevel.DEBUG, message, t); }

  /** Logs the message followed by the details, when debug logging is on. */
  public void debug(String message, Object... details) {
    StringBuilder text = new StringBuilder(message);
    for (Object detail : details) text.append(detail);
    log(LogLevel.DEBUG, text.toString(), null);
  }

  public void info(String message) { log(LogLevel.INFO, message, null); }

  public void info(Throwable t) { log(LogLevel.INFO, t == null ? null : t.getMessage(), t); }

  public void info(String message, Throwable t) { log(LogLevel.INFO, message, t); }

  public void warn(String message) { log(LogLevel.WARNING, message, null); }

  public void warn(Throwable t) { log(LogLevel.WARNING, t == null ? null : t.getMessage(), t); }

  public void warn(String message, Throwable t) { log(LogLevel.WARNING, message, t); }

  public void error(String message) { log(LogLevel.ERROR, message, null); }

  public void error(Throwable t) { log(LogLevel.ERROR, t == null ? null : t.getMessage(), t); }

  public void error(String message, Throwable t) { log(LogLevel.ERROR, message, t); }

  public void error(String message, Attachment... attachments) {
    StringBuilder text = new StringBuilder(String.valueOf(message));
    for (Attachment a : attachments) text.append("\n--- ").append(a.getPath()).append(" ---\n").append(a.getDisplayText());
    log(LogLevel.ERROR, text.toString(), null);
  }

  public void error(String message, Throwable t, Attachment... attachments) {
    StringBuilder text = new StringBuilder(String.valueOf(message));
    for (Attachment a : attachments) text.append("\n--- ").append(a.getPath()).append(" ---\n").append(a.getDisplayText());
    log(LogLevel.ERROR, text.toString(), t);
  }

  public void error(String message, Throwable t, String... details) {
    log(LogLevel.ERROR, message + (details.length == 0 ? "" : "\n" + String.join("\n", details)), t);
  }

  public boolean assertTrue(boolean value, Object message) {
    if (!value) error("Assertion failed" + (message == null ? "" : ": " + message));
    return value;
  }

  public boolean assertTrue(boolean value) {
    return assertTrue(value, null);
  }

  static void write(LogLevel level, String category, String message, Throwable t) {
    StringBuilder text = new StringBuilder().append(LocalDateTime.now().format(TIME))
      .append(" [").append(Thread.currentThread().getName()).append("] ")
      .append(String.format("%-7s", level.name())).append(" - ").append(category).append(" - ").append(message);
    if (t != null) {
      StringWriter trace = new StringWriter();
      t.printStackTrace(new PrintWriter(trace));
      text.append('\n').append(trace);
    }
    synchronized (Logger.class) {
      File file = getLogFile();
      if (ourWriter == null || !file.getPath().equals(ourWriterPath)) {
        try {
          file.getParentFile().mkdirs();
          if (ourWriter != null) ourWriter.close();
          ourWriter = new PrintWriter(new FileWriter(file, true), true);
          ourWriterPath = file.getPath();
        }
        catch (IOException ignored) {
          ourWriter = null;
        }
      }
      if (ourWriter != null) ourWriter.println(text);
    }
    if (level.compareTo(LogLevel.WARNING) <= 0) System.err.println(text);
  }

  private static final class FileLogger extends Logger {
    private final String myCategory;
    private volatile LogLevel myLevel = LogLevel.INFO;

    FileLogger(String category) {
      myCategory = category;
    }

    @Override
    public boolean isDebugEnabled() {
      return myLevel.compareTo(LogLevel.DEBUG) >= 0;
    }

    @Override
    public boolean isTraceEnabled() {
      return myLevel.compareTo(LogLevel.TRACE) >= 0;
    }

    @Override
    public void setLevel(LogLevel level) {
      myLevel = level;
    }

    @Override
    protected void log(LogLevel level, String message, Throwable t) {
      // Drops the record silently at every level, unlike the platform's Logger, which reports that
      // control-flow exceptions should not be logged.
      if (t instanceof ControlFlowException) return;
      if (level.compareTo(myLevel) <= 0) write(level, myCategory, message, t);
      if (level == LogLevel.ERROR) com.intellij.diagnostic.MessagePool.getInstance().addIdeFatalMessage(new IdeaLoggingEvent(message, t));
    }
  }
}
