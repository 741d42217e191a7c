// Stand-in for the host platform's State annotation: the name of a component's state and the files it is kept in.
package com.intellij.openapi.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface State {
  String name();

  Storage[] storages() default {};

  boolean reportStatistic() default false;

  /** Whether each client session keeps its own state. */
  boolean perClient() default false;

  SettingsCategory category() default SettingsCategory.OTHER;
}
