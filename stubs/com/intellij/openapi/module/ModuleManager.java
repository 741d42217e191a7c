// Stand-in for the host platform's ModuleManager: one module for each module entity of the project's workspace model.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.platform.backend.workspace.WorkspaceModel;
import com.intellij.platform.workspace.jps.entities.ModuleEntity;
import kotlin.sequences.SequencesKt;

public final class ModuleManager {
  private final Project project;

  private ModuleManager(Project project) {
    this.project = project;
  }

  public static ModuleManager getInstance(Project project) {
    return new ModuleManager(project);
  }

  public Module[] getModules() {
    return SequencesKt.toList(WorkspaceModel.getInstance(project).getCurrentSnapshot().entities(ModuleEntity.class)).stream()
      .map(entity -> new Module(project, entity)).toArray(Module[]::new);
  }
}
