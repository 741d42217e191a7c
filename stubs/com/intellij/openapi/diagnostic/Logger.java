// Stand-in for the host platform's Logger.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

public class Logger {
  private final java.util.logging.Logger myLogger;

  protected Logger(String category) {
    myLogger = java.util.logging.Logger.getLogger(category);
  }

  public static Logger getInstance(String category) {
    return new Logger(category);
  }

  public static Logger getInstance(Class<?> cls) {
    return new Logger("#" + cls.getName());
  }

  public boolean isDebugEnabled() {
    return myLogger.isLoggable(Level.FINE);
  }

  public void debug(String message) {
    myLogger.log(Level.FINE, message);
  }

  public void debug(Throwable t) {
    myLogger.log(Level.FINE, String.valueOf(t.getMessage()), t);
  }

  public void debug(String message, Throwable t) {
    myLogger.log(Level.FINE, message, t);
  }

  public void info(String message) {
    myLogger.log(Level.INFO, message);
  }

  public void info(Throwable t) {
    myLogger.log(Level.INFO, String.valueOf(t.getMessage()), t);
  }

  public void info(String message, Throwable t) {
    myLogger.log(Level.INFO, message, t);
  }

  public void warn(String message) {
    myLogger.log(Level.WARNING, message);
  }

  public void warn(Throwable t) {
    myLogger.log(Level.WARNING, String.valueOf(t.getMessage()), t);
  }

  public void warn(String message, Throwable t) {
    myLogger.log(Level.WARNING, message, t);
  }

  public void error(String message) {
    myLogger.log(Level.SEVERE, message);
  }

  public void error(Throwable t) {
    myLogger.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
  }

  public void error(String message, Throwable t) {
    myLogger.log(Level.SEVERE, message, t);
  }
}
