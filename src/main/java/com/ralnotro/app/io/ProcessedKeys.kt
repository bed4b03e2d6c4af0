package com.ralnotro.app.io

import java.io.File

/** A set of keys kept in memory and persisted to [file], one per line. */
class ProcessedKeys(private val file: File) {

    private val keys = HashSet<String>()

    fun load() {
        keys.clear()
        // Blank lines are skipped.
        if (file.exists()) file.forEachLine { if (it.isNotBlank()) keys.add(it) }
    }

    fun contains(key: String): Boolean = keys.contains(key)

    fun add(key: String) {
        // Appends only new keys, so no duplicate lines are written; if the write fails, the key
        // stays in memory only.
        if (keys.add(key)) runCatching { file.appendText("$key\n") }
    }

    fun size(): Int = keys.size

    fun clear() {
        keys.clear()
        runCatching { file.delete() }
    }
}
