/*
 * Registers and removes the open solution in the client session's protocol model. set stores a
 * solution under a new id from a counter shared by all instances, starting at 1. remove fires the
 * solution's close signal, clears the document models and empties the whole solutions map.
 * assertReadyForSolution throws while any entry remains, so set can follow it only after remove.
 */
package com.jetbrains.rider.protocol.components

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.RdSolutionCloseOptions
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.SolutionModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rdclient.client.getProtocol
import com.jetbrains.rider.projectView.getPath
import java.util.concurrent.atomic.AtomicInteger

class SolutionHost(val session: ClientAppSession) {

    /**
     * Read from the session on every access rather than cached.
     */
    private val protocol: IProtocol get() = session.getProtocol()
    private val solutionModel: SolutionModel get() = protocol.solutionModel

    companion object {
        fun getInstance(session: ClientAppSession): SolutionHost = session.service()

        private val logger = Logger.getInstance(SolutionHost::class.java)
        /**
         * Lives in the companion, so ids keep growing across sessions and never repeat within the
         * process.
         */
        private val idFactory = AtomicInteger(0)
    }

    fun set(solution: Solution) {
        val id = idFactory.incrementAndGet()
        logger.info("Putting protocol solution...")

        solutionModel.solutions[id] = solution
    }


    fun remove(solution: Solution) {
        logger.info("Sending 'close' signal...")

        val closeOptions = RdSolutionCloseOptions(false)
        solution.close.fire(closeOptions)

        // Also drop the document models held for the closed solution
        protocol.documentsOperationModel.documents.clear()

        logger.info("Clearing protocol solution...")
        // Clears every entry, not only the solution passed in.
        solutionModel.solutions.clear()
    }

    fun assertReadyForSolution() {
        val oldSolution = solutionModel.solutions.values

        if (oldSolution.isNotEmpty()) {
            // The message names only the first remaining solution's path.
            throw UnsupportedOperationException("Opening new solution before closing an old one. Current solution: " + (oldSolution.firstOrNull()?.let { getPath(it) } ?: "EMPTY PATH"))
        }
    }
}
