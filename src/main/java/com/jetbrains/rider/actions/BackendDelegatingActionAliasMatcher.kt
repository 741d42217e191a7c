/*
 * Matches Go to Action entries against an alias string instead of the action's own text. The alias
 * is looked up by action ID in an application-level cache. The cache is filled from outside
 * through putAlias, and matchAction only reads it. The matcher is rebuilt only when the pattern
 * changes, so repeated calls with the same pattern reuse it.
 */
package com.jetbrains.rider.actions

import com.intellij.ide.util.gotoByName.GotoActionAliasMatcher
import com.intellij.ide.util.gotoByName.MatchMode
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.psi.codeStyle.NameUtil
import com.intellij.psi.codeStyle.WordPrefixMatcher
import com.intellij.util.getApplication
import com.intellij.util.text.Matcher
import com.jetbrains.rd.util.concurrentMapOf

/**
 * Matches actions based on their alias name, if available, delegating alias resolution to backend.
 */
class BackendDelegatingActionAliasMatcher : GotoActionAliasMatcher {
    private var currentPattern = ""
    private lateinit var matcher: Matcher
    private val actionManager by lazy { ActionManager.getInstance() }

    override fun matchAction(action: AnAction, pattern: String): MatchMode {

        if (currentPattern != pattern) {
            matcher = createMatcher(pattern)
            currentPattern = pattern
        }

        // Actions without a registered ID, or without a cached alias, never match.
        val actionId = actionManager.getId(action) ?: return MatchMode.NONE
        val alias = ActionAliasCache.getInstance().fetchAlias(actionId) ?: return MatchMode.NONE

        return if (matcher.matches(alias)) MatchMode.NAME else MatchMode.NONE
    }

    private fun createMatcher(pattern: String): Matcher {
        // A pattern with spaces matches word prefixes. Otherwise the leading asterisk lets the
        // pattern match anywhere in the alias, ignoring case, so "sol" can match inside
        // "RebuildSolution".
        return if (pattern.contains(" ")) {
            WordPrefixMatcher(pattern)
        } else {
            NameUtil.buildMatcher("*$pattern", NameUtil.MatchingCaseSensitivity.NONE)
        }
    }

    class ActionAliasCache {
        companion object {
            fun getInstance(): ActionAliasCache {
                val application = getApplication()
                return application.getService(ActionAliasCache::class.java)
                    ?: throw IllegalStateException("Service ${ActionAliasCache::class.java} not found in container $application")
            }
        }

        private val aliasMap = concurrentMapOf<String, String>()

        fun putAlias(actionId: String, alias: String?) {
            // A null alias is ignored, so any alias already stored for that ID is kept.
            if (alias == null) return
            aliasMap[actionId] = alias
        }

        fun fetchAlias(actionId: String): String? {
            if (!aliasMap.containsKey(actionId)) return null
            return aliasMap[actionId]
        }

    }
}
