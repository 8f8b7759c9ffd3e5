package com.melvovan.privatefinance.recognition.core

import java.io.IOException
import java.security.NoSuchAlgorithmException

interface AtomicModelInstaller {
    fun getState(): ModelInstallState

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun install(manifest: LocalModelManifest): ModelInstallState

    fun cancel()
}
