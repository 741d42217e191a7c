package com.jetbrains.rider.globalNavigation

import com.jetbrains.rider.model.RdProjectDescriptor
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity

/**
 * The ancestor whose location a file's declarations are asked under: its project.
 */
internal object RdDotnetGotoServiceRequestNavigableDeclarationsFileSearchItemsDataProjectDescriptorClosure1x1 : (ProjectModelEntity) -> Boolean? {
  override fun invoke(entity: ProjectModelEntity): Boolean? = entity.descriptor is RdProjectDescriptor
}
