/*
 * Exposes a fixed list of model download entries, which is empty.
 */
package com.melvovan.privatefinance.recognition.android

object ShippedModelDownloads {
    val entries: List<ModelDownloadEntry> = emptyList()
}
