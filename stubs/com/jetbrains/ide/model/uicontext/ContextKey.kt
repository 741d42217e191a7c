// Stand-in for the host's protocol model of the parts of the UI context whose change the front end tells of.
package com.jetbrains.ide.model.uicontext

enum class ContextKey { Editor, Caret, Selection, Focus }
