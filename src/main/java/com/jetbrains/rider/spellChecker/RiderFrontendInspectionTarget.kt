package com.jetbrains.rider.spellChecker

import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Segment
import com.intellij.openapi.util.SimpleModificationTracker

/** A range of a document that a front-end inspection checks, known by the [id] of the highlighter that marks it. */
interface RiderFrontendInspectionTarget : Segment {
  val id: Long
}

/** Counts the changes of the inspection targets of the project's documents. */
@Service(Service.Level.PROJECT)
class FrontendInspectionTargetsModificationTracker : SimpleModificationTracker()
