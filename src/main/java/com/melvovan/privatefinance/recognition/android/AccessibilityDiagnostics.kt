/*
 * Holds process-wide accessibility consent flags and the latest hand-test snapshot, and pushes
 * each snapshot change to one registered listener. setConsent replaces all three flags and then
 * clears the snapshot, so the listener receives null on every consent change. record keeps a
 * snapshot only while the experiment is allowed. Mutators are synchronized, and the fields are
 * volatile so isPackageAllowed reads without locking.
 */
package com.melvovan.privatefinance.recognition.android

internal object AccessibilityDiagnostics {
    @Volatile
    var sourceAllowed = false
        private set

    @Volatile
    var experimentAllowed = false
        private set

    @Volatile
    var allowedPackages: Set<String> = emptySet()
        private set

    @Volatile
    var lastSnapshot: AccessibilityHandTestSnapshot? = null
        private set

    @Volatile
    private var snapshotListener: ((AccessibilityHandTestSnapshot?) -> Unit)? = null

    @Synchronized
    fun setConsent(
        sourceAllowed: Boolean,
        experimentAllowed: Boolean,
        allowedPackages: Set<String> = emptySet(),
    ) {
        this.sourceAllowed = sourceAllowed
        this.experimentAllowed = experimentAllowed
        this.allowedPackages = allowedPackages.toSet()
        clear()
    }

    @Synchronized
    fun setSnapshotListener(listener: (AccessibilityHandTestSnapshot?) -> Unit) {
        // Replaces any earlier listener; only one is held at a time.
        snapshotListener = listener
    }

    @Synchronized
    fun clear() {
        lastSnapshot = null
        // The listener runs while the lock is held, on the calling thread.
        snapshotListener?.invoke(null)
    }

    @Synchronized
    fun record(snapshot: AccessibilityHandTestSnapshot) {
        if (!experimentAllowed) {
            return
        }
        lastSnapshot = snapshot
        snapshotListener?.invoke(snapshot)
    }

    fun isPackageAllowed(packageName: String): Boolean {
        // All three must hold, so a consented package is still rejected once the experiment flag
        // is off.
        return sourceAllowed && experimentAllowed && allowedPackages.contains(packageName)
    }
}
