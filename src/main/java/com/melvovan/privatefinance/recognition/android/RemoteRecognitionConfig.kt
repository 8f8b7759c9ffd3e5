/*
 * Holds the user's remote recognition settings as a serializable value and converts them into the
 * core layer's checks: an authorization grant listing allowed sources, stages and data kinds, plus
 * clamped daily budget limits. grant() returns null unless the config is authorized and has a
 * server identity. selectedImageAccess builds on grant(), so every selected-image remote path
 * closes when authorization is missing.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RecognitionSource
import com.melvovan.privatefinance.recognition.core.RemoteAuthorizationGrant
import com.melvovan.privatefinance.recognition.core.RemoteBudgetLimits
import com.melvovan.privatefinance.recognition.core.RemoteDataKind
import com.melvovan.privatefinance.recognition.core.RemoteStage
import kotlinx.serialization.Serializable

@Serializable
data class RemoteRecognitionConfig(
    val customModel: Boolean = false,
    val modelName: String = "",
    val responsesApi: Boolean = false,
    val endpoint: String = "",
    val serverIdentity: String = "",
    val authorizationGeneration: Long = 0,
    val authorized: Boolean = false,
    val allowSelectedImages: Boolean = true,
    val allowNotifications: Boolean = false,
    val allowRemoteOcr: Boolean = false,
    val allowTextModel: Boolean = true,
    val allowVisionModel: Boolean = false,
    val allowRemoteClassify: Boolean = false,
    val imageWifiOnly: Boolean = true,
    val requestsPerDay: Int = 50,
    val visionRequestsPerDay: Int = 10,
    val bytesPerDay: Long = 30L * 1024 * 1024,
) {
    fun grant(): RemoteAuthorizationGrant? {
        // A blank serverIdentity yields no grant even when authorized is true.
        if (!authorized || serverIdentity.isBlank()) return null
        return RemoteAuthorizationGrant(
            generation = authorizationGeneration,
            endpointIdentity = endpoint,
            serverIdentity = serverIdentity,
            sources = buildSet {
                if (allowSelectedImages) add(RecognitionSource.SelectedImage)
                if (allowNotifications) add(RecognitionSource.Notification)
            },
            stages = buildSet {
                if (allowRemoteOcr) add(RemoteStage.Ocr)
                if (allowTextModel) add(RemoteStage.Text)
                if (allowVisionModel) add(RemoteStage.Vision)
                if (allowRemoteClassify) add(RemoteStage.Classify)
            },
            dataKinds = buildSet {
                // Data kinds follow the enabled stages: text for the text model or classify,
                // images for remote OCR or vision. For example, enabling only the vision model
                // yields just Image.
                if (allowTextModel || allowRemoteClassify) add(RemoteDataKind.Text)
                if (allowRemoteOcr || allowVisionModel) add(RemoteDataKind.Image)
            },
        )
    }

    fun limits(): RemoteBudgetLimits = RemoteBudgetLimits(
        dailyRequests = requestsPerDay.coerceIn(1, 500),
        visionRequests = visionRequestsPerDay.coerceIn(0, requestsPerDay.coerceAtLeast(1)),
        dailyBytes = bytesPerDay.coerceIn(1024L, 1024L * 1024 * 1024),
    )

    /** Endpoint trimmed and the daily limits clamped as [limits] clamps them. */
    fun sanitized(): RemoteRecognitionConfig = limits().let {
        copy(endpoint = endpoint.trim(), requestsPerDay = it.dailyRequests, visionRequestsPerDay = it.visionRequests, bytesPerDay = it.dailyBytes)
    }

    fun canReplaySelectedImage(localOcrEnabled: Boolean): Boolean =
        selectedImageAccess(localOcrEnabled).canReadImage

    fun selectedImageAccess(localOcrEnabled: Boolean): SelectedImageAccess {
        val grant = grant()
        val selectedImageAllowed = grant?.sources?.contains(RecognitionSource.SelectedImage) == true
        return SelectedImageAccess(
            localOcrEnabled = localOcrEnabled,
            remoteTextModel = selectedImageAllowed && allowTextModel,
            remoteOcr = selectedImageAllowed && allowRemoteOcr && !customModel,
            remoteVisionModel = selectedImageAllowed && allowVisionModel,
        )
    }

    companion object {
        /** Nothing authorized, so no remote path is open. */
        val DISABLED = RemoteRecognitionConfig()
    }
}
