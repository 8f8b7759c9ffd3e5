/*
 * Contract for installing a model described by a LocalModelManifest, exposing the current install
 * state and allowing cancellation.
 */
package com.melvovan.privatefinance.recognition.core

import java.io.IOException
import java.security.NoSuchAlgorithmException

interface AtomicModelInstaller {
    val state: ModelInstallState

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun install(manifest: LocalModelManifest): ModelInstallState

    fun cancel()
}
