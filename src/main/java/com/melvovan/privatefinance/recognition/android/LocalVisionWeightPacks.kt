package com.melvovan.privatefinance.recognition.android

import android.content.Context

/** The on-device vision weight packs as the view model shows them: the host's current snapshot. */
object LocalVisionWeightPacks {
    @Suppress("UNUSED_PARAMETER")
    fun snapshot(context: Context): ExternalWeightPackSnapshot = ExternalWeightPackHost.snapshot()
}
