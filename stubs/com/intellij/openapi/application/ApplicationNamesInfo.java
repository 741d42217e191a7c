// Stand-in for the host platform's ApplicationNamesInfo: the product's names and its raw application-info
// element, read from the plug-in's resource idea/ApplicationInfo.xml when there is one.
package com.intellij.openapi.application;

import com.intellij.util.xml.dom.XmlElement;

public final class ApplicationNamesInfo {
  private static final ApplicationNamesInfo INSTANCE = new ApplicationNamesInfo();

  public static ApplicationNamesInfo getInstance() {
    return INSTANCE;
  }

  public String getProductName() {
    return "Frontend";
  }

  public String getFullProductName() {
    return ".NET IDE front end";
  }

  public String getScriptName() {
    return "frontend";
  }

  public static XmlElement initAndGetRawData() {
    return XmlElement.fromResource(ApplicationNamesInfo.class.getClassLoader(), "idea/ApplicationInfo.xml");
  }
}
