// Stand-in for the host platform's WindowManager: where the console is the UI (the application not headless), a project's
// frame is the console, a window that is never shown; a headless JVM opens no windows, so there is none to parent to otherwise.
package com.intellij.openapi.wm;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.Map;
import java.util.WeakHashMap;

public class WindowManager {
  private static final WindowManager ourInstance = new WindowManager();
  private final Map<Project, Window> myConsoleFrames = new WeakHashMap<>();

  public static WindowManager getInstance() {
    return ourInstance;
  }

  /** The window a dialog for the project would be parented to: the active window, else the project's console frame; none while the host runs headless. */
  public Window suggestParentWindow(Project project) {
    if (!GraphicsEnvironment.isHeadless()) {
      for (Window window : Window.getWindows()) {
        if (window.isActive()) return window;
      }
      return null;
    }
    if (project == null || ApplicationManager.getApplication().isHeadlessEnvironment()) return null;
    synchronized (myConsoleFrames) {
      return myConsoleFrames.computeIfAbsent(project, p -> consoleFrame());
    }
  }

  /** A window standing for the console: a headless JVM refuses to run a window's constructor, so it is made without one and is never shown. */
  private static Window consoleFrame() {
    try {
      java.lang.reflect.Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
      field.setAccessible(true);
      Object unsafe = field.get(null);
      return (Window)unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, javax.swing.JFrame.class);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("No console frame", e);
    }
  }
}
