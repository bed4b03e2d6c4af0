package com.ralnotro.app.core

import java.time.Duration
import java.time.LocalDateTime
import kotlin.math.abs

/**
 * Matches local gallery items to memory_history entries.
 *
 * Strict rules:
 *  - A MemoryEntry matches a LocalMedia only if its dayKey == Local.dateStr AND its mediaType == Local.mediaType.
 *  - Chat items are never matched.
 *  - Within a video group that has more than one entry: do a time-nearest assignment
 *    (sort by |localTime - entryUtc| ascending, then by local order; only gaps up to MAX_GAP_SECONDS count).
 *  - Otherwise: deterministic 1:1 assignment in order.
 *  - Within a group a memory may only be used once.
 */
object Matcher {
    private const val MAX_GAP_SECONDS = 600L // only accept matches up to ten minutes apart

    /**
     * @param local list of local items
     * @param entries all memory entries
     * @param createdAt map Local -> creation time or null if unknown
     * @return list of (Local, MemoryEntry?) preserving input order with possible nulls as unmatched
     */
    fun match(
        local: List<LocalMedia>,
        entries: List<MemoryEntry>,
        createdAt: (LocalMedia) -> LocalDateTime? = { null }
    ): List<Pair<LocalMedia, MemoryEntry?>> {
        // Index entries per (dayKey, mediaType)
        val byKey = entries.groupBy { it.dayKey to it.mediaType }

        // Keyed by the LocalMedia itself, so equal items share one result; order here does not
        // matter because the return maps over the input list.
        val out = LinkedHashMap<LocalMedia, MemoryEntry?>()

        // Group local items by (dateStr, mediaType)
        val localGroups = LinkedHashMap<Pair<String, MediaType>, MutableList<LocalMedia>>()
        for (lf in local) {
            // Chat items skip grouping entirely and always end up unmatched.
            if (lf.isChat) { out[lf] = null; continue } // unmatched chat
            val key = lf.dateStr to lf.mediaType
            localGroups.getOrPut(key) { mutableListOf() }.add(lf)
        }

        for ((key, lfs) in localGroups) {
            val candidates = byKey[key].orEmpty()
            // Entries are tracked by index, so each entry is used at most once per group.
            val assigned = HashSet<Int>()

            // Time-sensitive pass for videos if the group has more than one entry
            if (key.second == MediaType.VIDEO && candidates.size > 1) {
                data class Pairing(val gap: Long, val order: Int, val lf: LocalMedia, val e: MemoryEntry)
                val pairings = mutableListOf<Pairing>()
                for ((i, lf) in lfs.withIndex()) {
                    /**
                     * Items without a creation time skip the time pass and are filled by the order
                     * pass.
                     */
                    val t = createdAt(lf) ?: continue
                    for (e in candidates) {
                        // Direction does not matter; for example 12:09:30 against 12:00:00 gives
                        // 570 and is accepted, while 601 is rejected.
                        val diff = abs(Duration.between(e.utc, t).seconds)
                        if (diff <= MAX_GAP_SECONDS) pairings += Pairing(diff, i, lf, e)
                    }
                }
                // Greedy nearest-first, with ties broken by local order so results stay
                // deterministic.
                pairings.sortWith(compareBy({ it.gap }, { it.order }))
                for (p in pairings) {
                    if (out.containsKey(p.lf)) continue
                    if (/* not assigned */ p.e.index !in assigned) {
                        out[p.lf] = p.e
                        assigned += p.e.index
                    }
                }
            }

            // Remaining pass: order-based, 1:1 (choose any unused in batch)
            val queue = ArrayDeque(candidates.filter { it.index !in assigned })
            // Leftovers take unused entries in entry order and get null once they run out.
            for (lf in lfs) {
                if (out.containsKey(lf)) continue
                out[lf] = queue.removeFirstOrNull()
            }
        }

        // Return in original input order
        return local.map { it to out[it] }
    }
}
