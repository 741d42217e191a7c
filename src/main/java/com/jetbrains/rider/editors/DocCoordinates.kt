package com.jetbrains.rider.editors

/** A place in a document as a line and a column (both from 0). */
data class DocCoordinates(val line: Int, val column: Int)
