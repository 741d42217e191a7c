/*
 * Maps the property-list DTD URL to a copy bundled as a classpath resource, so XML that refers to
 * it resolves locally.
 */
package com.jetbrains.cidr;

import com.intellij.javaee.ResourceRegistrar;
import com.intellij.javaee.StandardResourceProvider;

final class XcodeResourceProvider implements StandardResourceProvider {
  @Override
  public void registerResources(final ResourceRegistrar r) {
    r.addStdResource("http://www.apple.com/DTDs/PropertyList-1.0.dtd", "schemas/PropertyList-1.0.dtd", getClass().getClassLoader());
  }
}
