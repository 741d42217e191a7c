// Stand-in for the host platform's general troubleshooting information: the host's build, the Java runtime and the OS,
// then the sections of the registered general collectors.
package com.intellij.ide.troubleshooting;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.troubleshooting.GeneralTroubleInfoCollector;
import com.intellij.troubleshooting.TroubleInfoCollector;

public class CompositeGeneralTroubleInfoCollector implements TroubleInfoCollector {
  public static final ExtensionPointName<GeneralTroubleInfoCollector> EP_SETTINGS = new ExtensionPointName<>("com.intellij.generalTroubleInfoCollector");

  @Override
  public String collectInfo(Project project) {
    StringBuilder info = new StringBuilder();
    info.append("=== General ===\n")
      .append("Build: ").append(ApplicationInfo.getInstance().getBuild()).append("\n")
      .append("Java: ").append(System.getProperty("java.version")).append(" (").append(System.getProperty("java.vendor")).append(")\n")
      .append("OS: ").append(com.intellij.openapi.util.SystemInfo.OS_NAME).append(" ").append(com.intellij.util.system.OS.CURRENT.version())
      .append(" (").append(System.getProperty("os.arch")).append(")\n")
      .append("Project: ").append(project.getName()).append("\n");
    for (GeneralTroubleInfoCollector collector : EP_SETTINGS.getExtensionList()) {
      info.append("\n=== ").append(collector.getTitle()).append(" ===\n").append(collector.collectInfo(project)).append("\n");
    }
    return info.toString();
  }
}
