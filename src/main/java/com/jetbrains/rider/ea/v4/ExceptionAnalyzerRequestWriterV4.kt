/*
 * Builds the XML request body sent to the exception analyzer and returns it as a string.
 * makeRequest first resolves an optional version tag from the first protocol host. It then writes
 * a fixed request/body/RequestBody envelope and the credentials, followed by one RequestAction per
 * exception. Each action holds an exception parameter and up to three tag parameters. Summary and
 * description go through sanitizeMessage, which chains escapeXml and hidePossibleUserPaths;
 * comments only go through escapeXml.
 */
package com.jetbrains.rider.ea.v4

import com.fasterxml.aalto.out.OutputCharTypes
import com.jetbrains.rd.util.error
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rider.ea.ExceptionAnalyzerRequestWriter
import com.jetbrains.rider.ea.ExceptionReporterRequestBean
import com.jetbrains.rider.ea.util.hidePossibleUserPaths
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.protocol.IProtocolHostWithBackend
import com.jetbrains.rider.protocol.ProtocolManager
import com.jetbrains.rider.utils.XMLStreamHelpers.attribute
import com.jetbrains.rider.utils.XMLStreamHelpers.element
import java.io.StringWriter
import javax.xml.stream.XMLOutputFactory

class ExceptionAnalyzerRequestWriterV4 : ExceptionAnalyzerRequestWriter {
    companion object {
        /**
         * escapeXml writes characters found here as this replacement text instead of dropping
         * them.
         */
        private val blacklistedXmlSymbolsToReplacement = mapOf('\b' to "\\b")
        private val logger = getLogger<ExceptionAnalyzerRequestWriterV4>()
    }

    /**
     * Compared case-insensitively against the start of each summary to decide whether the extra
     * diagnostics tag is added.
     */
    private val backendActionDiagnosticPrefix = "Backend `action requirement"
    private val backendActionDiagnosticTagName = "Action Diagnostics"

    override suspend fun makeRequest(
        requestBean: ExceptionReporterRequestBean,
        actionId: String,
        addVersionTag: Boolean
    ): String {
        // This is null when no tag is requested or when waveMarketingName has no value yet; a null
        // versionTag means no version TagParameter is written.
        val versionTag =
            if (!addVersionTag) null
            else {
                // first() suspends until the flow emits a host, and the cast throws if that host
                // is not an IProtocolHostWithBackend.
                val host = ProtocolManager.getInstance().protocolHostsFlow.first() as IProtocolHostWithBackend
                host.protocol.rdShellModel.waveMarketingName.valueOrNull
            }

        val outputFactory = XMLOutputFactory.newInstance()

        val outWriter = StringWriter()

        val xmlStreamWriter = outputFactory.createXMLStreamWriter(outWriter)

        xmlStreamWriter.let { xmlWriter ->
            with(xmlWriter) {
                writeStartElement("request")
                attribute("protocol", "5.0")
                writeStartElement("body")
                writeStartElement("RequestBody")
                attribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance")
                element("Product", "ANY")
                element("ProductVersion", "0")
                requestBean.credentialsState.writeToXml(xmlWriter)
                writeStartElement("Actions")
                // Destructuring follows the component order of the exception entries, and the
                // fifth component is ignored.
                for ((summary, comment, description, tag, _, attachments) in requestBean.exceptions) {
                    writeStartElement("RequestAction")
                    element("Type", "Submit")
                    // Every action and every exception parameter in one request reuses the same
                    // actionId as its Guid.
                    element("Guid", actionId)
                    writeStartElement("Parameters")

                    writeStartElement("RequestParameter")
                    attribute("xsi:type", "ExceptionParameterWithAttachments")
                    element("Guid", actionId)
                    element("Summary", sanitizeMessage(summary))
                    element("Description", sanitizeMessage(description))
                    // An absent comment becomes an empty Comment element rather than being left
                    // out.
                    element("Comment", if (comment != null) escapeXml(comment) else "")
                    element("Private", "false")
                    // With no attachments the AttachmentUrls element is omitted entirely, not
                    // written empty.
                    if (attachments.isNotEmpty()) {
                        writeStartElement("AttachmentUrls")
                        for (attachment in attachments) {
                            element("string", attachment)
                        }
                        writeEndElement()
                    }
                    // This closes the exception RequestParameter, so the tag parameters below
                    // become its siblings inside Parameters.
                    writeEndElement()

                    if (versionTag != null) {
                        writeStartElement("RequestParameter")
                        attribute("xsi:type", "TagParameter")
                        element("Tag", versionTag)
                        writeEndElement()
                    }

                    // own filtering for backend-action-related messages
                    if (summary.startsWith(backendActionDiagnosticPrefix, ignoreCase = true)) {
                        writeStartElement("RequestParameter")
                        attribute("xsi:type", "TagParameter")
                        element("Tag", backendActionDiagnosticTagName)
                        writeEndElement()
                    }

                    if (tag != null) {
                        writeStartElement("RequestParameter")
                        attribute("xsi:type", "TagParameter")
                        element("Tag", tag)
                        writeEndElement()
                    }

                    // These two calls close Parameters and then RequestAction, in the reverse
                    // order of opening.
                    writeEndElement()
                    writeEndElement()
                }
                // These calls close Actions, RequestBody, body and request in turn; a missing call
                // would leave the document unbalanced.
                writeEndElement()
                writeEndElement()
                writeEndElement()
                writeEndElement()
            }
        }

        xmlStreamWriter.close()
        return outWriter.toString()
    }

    /**
     * Characters whose code lies inside the OTHER_CHARS table and is marked 1 are dropped, or
     * replaced if they are in the replacement map. Characters whose code is at or beyond the table
     * size are always copied unchanged.
     */
    private fun escapeXml(message: String): String {
        val sb = StringBuilder(message.length)
        val outputCharTypes = OutputCharTypes.getUtf8CharTypes().OTHER_CHARS
        for (char in message) {
            if (char.code < outputCharTypes.size && outputCharTypes[char.code] == 1) {
                if (blacklistedXmlSymbolsToReplacement.containsKey(char))
                    sb.append(blacklistedXmlSymbolsToReplacement[char])
            } else
                sb.append(char)
        }

        return sb.toString()
    }

    /**
     * Escaping runs before path hiding. If either step throws anything, the error is logged and
     * the raw, unescaped message is returned.
     */
    private fun sanitizeMessage(message: String): String = try {
        hidePossibleUserPaths(escapeXml(message))
    } catch (t: Throwable) {
        logger.error(t)
        message
    }
}
