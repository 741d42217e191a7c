// Stand-in for the RPC client's HTML helper: a text as an HTML document for Swing labels.
package com.jetbrains.rdclient.daemon.util

fun wrapInHtml(text: String): String = if (text.startsWith("<html>")) text else "<html>$text</html>"
