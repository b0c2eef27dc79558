/*
 * Schedules attachment chunks for sending, limiting how many are in flight at once and rotating
 * between transfers. request queues indices per transfer, next moves one into flight, and
 * acknowledge or cancel releases them. Every method is synchronized on the instance, so one window
 * can be shared between threads.
 */
package com.galdaren.androidclient.net

import java.util.ArrayDeque

class AttachmentSendWindow(private val capacity: Int = 8) {
    private val pending = LinkedHashMap<String, ArrayDeque<Int>>()
    private val flying = LinkedHashSet<Pair<String, Int>>()

    @Synchronized
    fun request(id: String, indices: Collection<Int>) {
        val queue = pending.getOrPut(id) { ArrayDeque() }
        indices.sorted().forEach {
            // Indices already queued or in flight are skipped, so repeated requests never send a
            // chunk twice.
            if (Pair(id, it) !in flying && it !in queue) queue.add(it)
        }
    }

    @Synchronized
    fun next(): Pair<String, Int>? {
        // Returns null both when the window is full and when nothing is queued.
        if (flying.size >= capacity) return null
        val entry = pending.entries.firstOrNull { it.value.isNotEmpty() } ?: return null
        val index = entry.value.removeFirst()
        // Move the transfer to the back so transfers take turns.
        pending.remove(entry.key)
        // An emptied queue is dropped. With A holding [0,1] and B holding [5], calls yield (A,0),
        // (B,5), (A,1).
        if (entry.value.isNotEmpty()) pending[entry.key] = entry.value
        val key = Pair(entry.key, index)
        flying.add(key)
        return key
    }

    @Synchronized
    fun acknowledge(id: String, indices: Set<Int>) {
        flying.removeAll { it.first == id && it.second in indices }
        // Acknowledging an index that is still queued also removes it, so it is never sent.
        pending[id]?.removeAll(indices)
    }

    @Synchronized
    fun cancel(id: String) {
        pending.remove(id)
        flying.removeAll { it.first == id }
    }

    @Synchronized
    fun reset() {
        pending.clear()
        flying.clear()
    }

    @Synchronized
    fun count(): Int = flying.size
}
