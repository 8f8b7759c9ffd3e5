package com.melvovan.privatefinance.security

/**
 * What the privacy screen shows about screenshots: protected (FLAG_SECURE on), allowed while the app
 * stays in the foreground, or allowed until an elapsedRealtime deadline.
 */
data class ScreenshotAccessSnapshot(
    val allowed: Boolean = false,
    /** elapsedRealtime deadline of a timed grant; null for a foreground-only grant. */
    val untilElapsedMs: Long? = null,
    /** True when protection came back because the app left the foreground. */
    val endedByBackground: Boolean = false,
) {
    fun allowedAt(nowElapsedMs: Long): Boolean =
        allowed && (untilElapsedMs == null || nowElapsedMs < untilElapsedMs)
}

/** The temporary screenshot permission. Every change returns the snapshot it leads to. */
class ScreenshotAccessSession {
    private var current = ScreenshotAccessSnapshot()

    fun snapshot(): ScreenshotAccessSnapshot = current

    fun allowForForeground() = update(ScreenshotAccessSnapshot(allowed = true))

    fun allowUntil(nowElapsedMs: Long, durationMs: Long) =
        update(ScreenshotAccessSnapshot(allowed = true, untilElapsedMs = nowElapsedMs + durationMs))

    /** Leaving the foreground ends every grant, the timed one too. */
    fun onBackground() = update(ScreenshotAccessSnapshot(endedByBackground = true))

    fun protect() = update(ScreenshotAccessSnapshot())

    private fun update(next: ScreenshotAccessSnapshot): ScreenshotAccessSnapshot {
        current = next
        return next
    }
}
