/*
 * Holds one character with its start and end times in milliseconds.
 */
package io.fenbetor.doclayout

data class CharTimestamp(val char: String, val startMs: Int, val endMs: Int)
