// Stand-in for the host's protocol models of data constants: values of the front end's data context sent with an action.
package com.jetbrains.rd.ide.model

abstract class RdDataConstant

/** The text the paste at hand would insert, null when there is none. */
data class ClipboardTextConstant(val text: String?) : RdDataConstant()
