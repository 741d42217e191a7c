package com.jetbrains.rider.utils

import javax.xml.stream.XMLStreamWriter
import kotlin.text.Regex

object XMLStreamHelpers {

    inline fun xmlSteamWriter(writer: XMLStreamWriter, init: XMLStreamWriter.() -> Unit) {
        writer.init()
    }

    inline fun XMLStreamWriter.element(name: String, block: XMLStreamWriter.() -> Unit) {
        writeStartElement(name)
        block()
        writeEndElement()
    }

    // NUL, the other C0 controls but tab/LF/CR, U+FFFE/U+FFFF and unpaired surrogates
    private val xml11InvalidChars = Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F\\uFFFE\\uFFFF]|[\\uD800-\\uDBFF](?![\\uDC00-\\uDFFF])|(?<![\\uD800-\\uDBFF])[\\uDC00-\\uDFFF]")

    /**
     * Removes every match of [xml11InvalidChars] from the given string.
     */
    private fun stripInvalidXmlChars(s: String): String = xml11InvalidChars.replace(s, "")

    fun XMLStreamWriter.element(name: String, value: String) {
        writeStartElement(name)
        val content = stripInvalidXmlChars(value)
        // If it's a trivial content, don't wrap it into `CDATA`
        if (content.matches(trivialValueRegex)) {
            writeCharacters(content)
        } else {
            writeCData(content)
        }
        writeEndElement()
    }

    fun XMLStreamWriter.attribute(name: String, value: String) {
        writeAttribute(name, stripInvalidXmlChars(value))
    }

    // Content not matching this regex is written as a CDATA section.
    private val trivialValueRegex = Regex("[\\w .,:;/()+=-]*")
}
