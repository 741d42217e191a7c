// Stand-in for the host platform's FileModifier: marks fields that an intention preview may keep.
package com.intellij.codeInsight.intention;

public interface FileModifier {
  @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
  @java.lang.annotation.Target(java.lang.annotation.ElementType.FIELD)
  @interface SafeFieldForPreview {
  }
}
