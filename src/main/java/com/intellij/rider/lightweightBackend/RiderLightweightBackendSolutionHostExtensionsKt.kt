/*
 * Resolves the lightweight Solution stored on a project, triggering solution initialization lazily
 * by requesting the SolutionInitializerService.Service project service.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.project.Project
import com.intellij.rider.lightweightBackend.RiderLightweightBackendSolutionInitializerService.Companion.lightweightSolutionKey
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rider.projectView.SolutionInitializerService

private fun Project.findLightweightSolution(): Solution? {
    // Fast path: the key is already set once initialization has run.
    getUserData(lightweightSolutionKey)?.let {
        return it.solution
    }

    // Requesting the service makes it initialize the solution when needed
    if (getService(SolutionInitializerService.Service::class.java) == null)
        throw IllegalStateException("Service ${SolutionInitializerService.Service::class.java} not found in container $this")
    // Can still be null, e.g. when initialization found no open strategy and stored
    // SolutionKey(null).
    return getUserData(lightweightSolutionKey)?.solution
}

@Suppress("UnstableApiUsage")
val Project.lightweightSolution: Solution
    get() = findLightweightSolution() ?: throw IllegalArgumentException("Lightweight solution can't be null")

/**
 * Also triggers initialization and throws IllegalStateException if the service is missing.
 */
val Project.hasLightweightSolution get() = findLightweightSolution() != null
