// Stand-in for the host platform's general troubleshooting information: the host's build, the Java runtime and the OS.
package com.intellij.ide.troubleshooting;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.project.Project;
import com.intellij.troubleshooting.TroubleInfoCollector;

public class CompositeGeneralTroubleInfoCollector implements TroubleInfoCollector {
  @Override
  public String collectInfo(Project project) {
    return "=== General ===\n" +
           "Build: " + ApplicationInfo.getInstance().getBuild() + "\n" +
           "Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")\n" +
           "OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")\n" +
           "Project: " + project.getName() + "\n";
  }
}
