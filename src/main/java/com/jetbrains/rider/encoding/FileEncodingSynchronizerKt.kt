/*
 * Converts a Java Charset to the protocol's DocumentEncoding, mapping seven standard charsets to
 * their own enum values and any other charset to ByName with its name.
 */
@file:JvmName("FileEncodingSynchronizerKt")

package com.jetbrains.rider.encoding

import com.jetbrains.rd.ide.model.DocumentEncoding
import com.jetbrains.rd.ide.model.DocumentEncodingType
import java.nio.charset.Charset
import kotlin.text.Charsets

/**
 * The bom argument goes into utf8Bom for every type, not only UTF-8, and otherName stays empty
 * except for ByName; for example, windows-1252 gives ByName with otherName windows-1252.
 */
internal fun Charset.toDocumentEncoding(bom: Boolean): DocumentEncoding =
    when (this) {
        Charsets.US_ASCII -> DocumentEncoding(DocumentEncodingType.ASCII, utf8Bom = bom, otherName = "")
        Charsets.ISO_8859_1 -> DocumentEncoding(DocumentEncodingType.ISO88591, utf8Bom = bom, otherName = "")
        Charsets.UTF_8 -> DocumentEncoding(DocumentEncodingType.UTF8, utf8Bom = bom, otherName = "")
        Charsets.UTF_16BE -> DocumentEncoding(DocumentEncodingType.UTF16BE, utf8Bom = bom, otherName = "")
        Charsets.UTF_16LE -> DocumentEncoding(DocumentEncodingType.UTF16LE, utf8Bom = bom, otherName = "")
        Charsets.UTF_32BE -> DocumentEncoding(DocumentEncodingType.UTF32BE, utf8Bom = bom, otherName = "")
        Charsets.UTF_32LE -> DocumentEncoding(DocumentEncodingType.UTF32LE, utf8Bom = bom, otherName = "")
        else -> DocumentEncoding(DocumentEncodingType.ByName, utf8Bom = bom, otherName = this.name())
    }
