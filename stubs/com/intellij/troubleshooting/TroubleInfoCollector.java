// Stand-in for the host platform's TroubleInfoCollector: a part of the troubleshooting information, registered as an extension.
package com.intellij.troubleshooting;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

public interface TroubleInfoCollector {
  ExtensionPointName<TroubleInfoCollector> EP_SETTINGS = new ExtensionPointName<>("com.intellij.troubleInfoCollector");

  String collectInfo(Project project);
}
