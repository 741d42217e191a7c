// Stand-in for the host platform's workspace annotation marking a link to a parent entity.
package com.intellij.platform.workspace.storage.annotations

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class Parent
