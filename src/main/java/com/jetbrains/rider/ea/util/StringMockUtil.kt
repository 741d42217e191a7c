package com.jetbrains.rider.ea.util

import java.io.File

const val MOCK_FILE_PATH = "FILE_PATH"
/**
 * A match needs at least two separator-led segments, so "C:\x" alone is skipped while "C:\x\y" or
 * "/a/b" match; the drive letter is optional.
 */
val pathPattern = "(?<file>(?<letter>\\p{Alpha}:)?(?<path>([\\\\/][0-9 _\\p{L}\\-.]+){2,}))".toRegex()

/**
 * Returns null once the start index reaches the end, since find would throw for an index past the
 * input length.
 */
private fun Regex.findMatchFrom(input: String, startIndex: Int = 0): MatchResult? =
    if (input.length <= startIndex) null else find(input, startIndex)

//any string starting with disk name pattern is considered to be possible path
//check if any file with such path locally exists, and if it does - replace path with FILE_PATH
//do all for the rest of the string
fun hidePossibleUserPaths(input: String): String {
    var index = 0
    var result = input
    var matchResult = pathPattern.findMatchFrom(result, index)
    while (matchResult != null) {
        val matchRange = matchResult.range
        val possibleFilePath = matchResult.value
        // Only paths that exist on this machine are replaced; text that merely looks like a path
        // is kept.
        if (File(possibleFilePath).exists()) {
            val oldString = result
            result = oldString.substring(0, matchRange.first)
            result += MOCK_FILE_PATH
            if (matchRange.last < oldString.length - 1) result += oldString.substring(matchRange.last + 1)
            // Resumes one character past the inserted marker so the marker itself is never
            // rescanned.
            matchResult = pathPattern.findMatchFrom(result, (matchRange.first + MOCK_FILE_PATH.length)+ 1)
        } else matchResult = pathPattern.findMatchFrom(result, (matchRange.first + 1))
    }
    return result
}
