// Stand-in for the host platform's GeneralTroubleInfoCollector: a titled section of the general troubleshooting information, registered as an extension.
package com.intellij.troubleshooting;

import com.intellij.openapi.project.Project;

public interface GeneralTroubleInfoCollector {
  String getTitle();

  String collectInfo(Project project);
}
