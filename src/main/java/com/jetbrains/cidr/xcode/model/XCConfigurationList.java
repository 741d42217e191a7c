/*
 * Represents the build configuration list owned by the project or by a target, resolving its
 * entries from the buildConfigurations attribute. The comment text names the owner: the project is
 * checked first, then each target by identity, and null is returned when nothing owns the list.
 * Name lookups are exact, and the default falls back to the first entry.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XCConfigurationList extends PBXObject {
  public XCConfigurationList(PBXProjectFile file) {
    super(file);
  }

  @Override
  public String getComment() {
    PBXProjectFile file = getFile();
    final String result;
    final PBXProject project = file.getProjectObject();
    if (project.getBuildConfigurationList() == this) {
      result = String.format("Build configuration list for PBXProject \"%s\"", file.getName());
    }
    else {
      final PBXTarget target = ContainerUtil.find(project.getTargets(), t -> t.getBuildConfigurationList() == this);
      result = target == null ? null :
               "Build configuration list for " + target.getKind() + " \"" + target.getName() + '\"';
    }

    return result;
  }

  public @NotNull List<XCBuildConfiguration> getConfigurations() {
    List<XCBuildConfiguration> list = resolveAttributeList("buildConfigurations", XCBuildConfiguration.class);
    return list;
  }

  public @Nullable XCBuildConfiguration getDefaultConfiguration() {
    // The first configuration is used when defaultConfigurationName is absent or names no configuration.
    XCBuildConfiguration defaultConfig = null;

    final String defaultConfigName = getAttribute("defaultConfigurationName", String.class);
    if (defaultConfigName != null) {
      defaultConfig = findConfiguration(defaultConfigName);
    }
    if (defaultConfig == null) {
      List<XCBuildConfiguration> configurations = getConfigurations();
      // Example: with configurations Debug and Release and a default name of Staging, the lookup
      // fails and Debug is returned; an empty list gives null.
      return configurations.isEmpty() ? null : configurations.get(0);
    }
    return defaultConfig;
  }

  public @Nullable XCBuildConfiguration findConfiguration(@Nullable String name) {
    if (name == null) {
      return null;
    }

    for (XCBuildConfiguration config : getConfigurations()) {
      // Case-sensitive comparison where the first match wins, so later duplicates are never
      // returned.
      if (config.getName().equals(name)) {
        return config;
      }
    }

    return null;
  }
}
