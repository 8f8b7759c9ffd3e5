package com.melvovan.privatefinance.notify

import java.util.concurrent.atomic.AtomicLong

/** One revision of one notification; instanceId is "<key>#<n>", n unique within the process. */
data class NotificationEventStamp(val instanceId: String, val revision: Long)

/**
 * The current event of each notification key. A posting with new content gets a new stamp, the same
 * content keeps the stamp it had; results whose stamp is no longer current are dropped.
 */
class NotificationEventRevisions {
    private val next = AtomicLong()
    private val current = HashMap<String, Pair<String, NotificationEventStamp>>()

    @Synchronized
    fun revisionOf(key: String, fingerprint: String): NotificationEventStamp {
        current[key]?.takeIf { it.first == fingerprint }?.let { return it.second }
        val n = next.incrementAndGet()
        return NotificationEventStamp("$key#$n", n).also { current[key] = fingerprint to it }
    }

    @Synchronized
    fun peek(key: String): NotificationEventStamp? = current[key]?.second

    @Synchronized
    fun forget(key: String) {
        current.remove(key)
    }
}
