package com.jetbrains.rider.inspections.suppression

/** Which backend warning an IDE inspection stands for: the IDE's tool id and the backend's severity id. */
data class InspectionSuppressionInfo(val ideaToolId: String, val resharperSeverityId: String)
