package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dependency of one target on another, in this project ("target") or, through the proxy, in a
 * linked project.
 */
public class PBXTargetDependency extends PBXObject {
  public PBXTargetDependency(@NotNull PBXProjectFile file) {
    super(file);
  }

  @Nullable
  public PBXContainerItemProxy getTargetProxy() {
    return resolveAttribute("targetProxy", PBXContainerItemProxy.class);
  }

  /**
   * The target in this project, or else the one the proxy points at.
   */
  @Nullable
  public PBXTarget resolveTarget() {
    final PBXTarget target = resolveAttribute("target", PBXTarget.class);
    if (target != null) return target;
    final PBXContainerItemProxy proxy = getTargetProxy();
    if (proxy == null) return null;
    final PBXContainerItem remote = proxy.resolve();
    return remote instanceof PBXTarget ? (PBXTarget)remote : null;
  }
}
