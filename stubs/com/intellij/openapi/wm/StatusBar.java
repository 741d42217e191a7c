// Stand-in for the host platform's StatusBar: a project's status bar holds the widgets its factories make;
// in this headless host the widgets' components are kept, not drawn.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.LinkedHashMap;
import java.util.Map;

public class StatusBar {
  private static final Map<Project, StatusBar> ourBars = new java.util.concurrent.ConcurrentHashMap<>();

  private final Project myProject;
  private final Map<String, StatusBarWidget> myWidgets = new LinkedHashMap<>();

  private StatusBar(Project project) {
    myProject = project;
  }

  /** The project's status bar: made on first use with the widgets of the available factories installed; gone with the project. */
  public static StatusBar getInstance(Project project) {
    return ourBars.computeIfAbsent(project, p -> {
      StatusBar bar = new StatusBar(p);
      Disposer.register(p, () -> {
        ourBars.remove(p);
        bar.removeAll();
      });
      for (StatusBarWidgetFactory factory : StatusBarWidgetFactory.EP_NAME.getExtensionList()) {
        if (factory.isAvailable(p)) bar.addWidget(factory.createWidget(p));
      }
      return bar;
    });
  }

  public Project getProject() {
    return myProject;
  }

  public synchronized void addWidget(StatusBarWidget widget) {
    myWidgets.put(widget.ID(), widget);
    widget.install(this);
  }

  public synchronized java.util.List<String> getWidgetIds() {
    return new java.util.ArrayList<>(myWidgets.keySet());
  }

  public synchronized StatusBarWidget getWidget(String id) {
    return myWidgets.get(id);
  }

  public synchronized void removeWidget(String id) {
    StatusBarWidget widget = myWidgets.remove(id);
    if (widget != null) widget.dispose();
  }

  private synchronized void removeAll() {
    for (String id : new java.util.ArrayList<>(myWidgets.keySet())) removeWidget(id);
  }
}
