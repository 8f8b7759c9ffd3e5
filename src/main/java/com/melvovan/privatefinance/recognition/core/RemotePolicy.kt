package com.melvovan.privatefinance.recognition.core

import java.net.URI

/** Constant names go on the wire. */
enum class RemoteStage { Ocr, Text, Vision, Classify }

enum class RemoteDataKind { Text, Image }

/** The user's authorisation of one remote server for the given sources, stages and data kinds. */
data class RemoteAuthorizationGrant(
    val generation: Long,
    val endpointIdentity: String,
    val serverIdentity: String,
    val sources: Set<RecognitionSource>,
    val stages: Set<RemoteStage>,
    val dataKinds: Set<RemoteDataKind>,
)

data class RemoteBudgetLimits(val dailyRequests: Int, val visionRequests: Int, val dailyBytes: Long)

/** Remote calls made on [date] (local yyyy-MM-dd). */
data class RemoteBudgetUsage(
    val date: String = "",
    val requests: Int = 0,
    val visionRequests: Int = 0,
    val bytes: Long = 0,
)

/** Identifiers of one outgoing remote call. */
data class RemoteRequestContext(
    val requestId: String,
    val idempotencyKey: String,
    val inputId: String,
    val inputRevision: Long,
    val authorizationGeneration: Long,
    val source: RecognitionSource,
    val stage: RemoteStage,
)

/** A parsed server reply; the envelope comes first among the candidates. */
data class RemoteResponseContext(
    val requestId: String,
    val inputId: String,
    val inputRevision: Long,
    val authorizationGeneration: Long,
    val stage: RemoteStage,
    val envelope: RecognitionResult,
    val candidates: List<RecognitionResult>,
)

object RemotePolicy {
    /**
     * "https://host[:port]" in lower case, the default port dropped; null for anything that is not
     * an https URL with a host, or that carries user info, so a saved token never follows a
     * changed host.
     */
    fun normalizeOrigin(url: String): String? {
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return null
        if (!uri.scheme.equals("https", ignoreCase = true) || uri.userInfo != null) return null
        val host = uri.host?.lowercase()?.takeIf(String::isNotEmpty) ?: return null
        val port = uri.port.takeIf { it != -1 && it != 443 }
        return "https://$host" + (port?.let { ":$it" } ?: "")
    }
}
