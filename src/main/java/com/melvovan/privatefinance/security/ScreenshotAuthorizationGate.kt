package com.melvovan.privatefinance.security

/**
 * One device-unlock prompt for a screenshot grant yields at most one grant. A request is void once
 * consumed or failed, when a newer prompt begins, when the app leaves the foreground, or on invalidate().
 */
class ScreenshotAuthorizationGate {
    class Request internal constructor()

    private var pending: Request? = null
    private var foreground = true

    /** Null while the app is in the background: no prompt is shown then. */
    fun begin(): Request? {
        if (!foreground) return null
        return Request().also { pending = it }
    }

    /** True only for the current request, with the app unlocked; the request is used up either way. */
    fun consume(request: Request, unlocked: Boolean): Boolean {
        if (pending !== request) return false
        pending = null
        return unlocked
    }

    fun fail(request: Request) {
        if (pending === request) pending = null
    }

    fun onForeground() {
        foreground = true
    }

    fun onBackground() {
        foreground = false
        pending = null
    }

    fun invalidate() {
        pending = null
    }
}
