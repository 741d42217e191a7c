package com.jetbrains.rider.ideaInterop.fileTypes

import com.intellij.lang.Language
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.lang.ProtocolLanguageManager

/**
 * Represents a Language that is supported by Rider. Registers associations between this frontend language and the
 * given backend language IDs in the ProtocolLanguageManager.
 */
@Deprecated("Extend the com.intellij.lang.Language.Language directly, and register an instance of com.jetbrains.rd.lang.ProtocolLanguageAssociationBean in addition.")
abstract class RiderLanguageBase protected constructor(
        baseLanguage: Language?,
        ideaId: String,
        resharperLanguageIds: Array<String>,
        mimeTypes: Array<String> = arrayOf())
    : Language(baseLanguage, ideaId, *mimeTypes) {

    /**
     * Java-friendly entry point with no base language and no MIME types; the vararg IDs are copied
     * into an array for the primary constructor.
     */
    constructor(ideaId: String, vararg resharperLanguageIds: String) : this(null, ideaId, arrayOf(*resharperLanguageIds))
    protected constructor(baseLanguage: Language?, ideaId: String, vararg resharperLanguageIds: String) : this(baseLanguage, ideaId, arrayOf(*resharperLanguageIds), arrayOf())

    init {
        // With no backend IDs the manager is never looked up, so no warning is logged.
        if (resharperLanguageIds.isNotEmpty()) {
            // Associate each backend language ID with this frontend language ID.
            val languageManager = ProtocolLanguageManager.getInstance()
            resharperLanguageIds.forEach {
                // A null manager is checked once per ID, so each unregistered association gets its
                // own warning instead of failing construction.
                if (languageManager == null) {
                    Logger.getInstance(RiderLanguageBase::class.java).warn(
                            "Cannot register backend language '$it' for frontend language '$id': ProtocolLanguageManager is not (yet?) initialized")
                } else {
                    // Uses the frontend id passed to the Language constructor, which is already
                    // set by the time this init block runs.
                    languageManager.addAssociation(it, id)
                }
            }
        }
    }
}
