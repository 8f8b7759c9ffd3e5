package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.ExternalWeightPackSelection
import com.melvovan.privatefinance.security.SecureSettings

/** Keeps the selected weight pack (id and version) in SecureSettings; a blank value means none. */
class ExperimentalExternalWeightPackSettings(private val settings: SecureSettings) {
    fun save(selection: ExternalWeightPackSelection?) {
        // Ids and versions are single path segments, so "/" cannot occur inside either.
        settings.put(KEY, selection?.let { "${it.id}/${it.version}" }.orEmpty())
    }

    fun load(): ExternalWeightPackSelection? {
        val parts = settings.get(KEY)?.split('/') ?: return null
        return if (parts.size == 2 && parts.none(String::isBlank)) ExternalWeightPackSelection(parts[0], parts[1]) else null
    }

    companion object {
        const val KEY = "recognition_external_weight_pack_v1"
    }
}
