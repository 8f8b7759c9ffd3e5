package com.melvovan.privatefinance.sync

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The HTTP client of the learning relay: passkey or pasted-assertion authorization, encrypted
 * snapshot upload, revocation and status. Its base address is the setting (system property)
 * [BASE_URL_PROPERTY]; every call blocks and throws on failure.
 */
class LearningRelayClient(baseUrl: String = System.getProperty(BASE_URL_PROPERTY).orEmpty()) {
    private val base = baseUrl.trimEnd('/')

    /** WebAuthn request options under "options", with the "challenge_id" to send back. */
    fun authorizeOptions(): JsonObject = call("v1/passkey/options", null)

    /** Sends {"challenge_id", "credential"} as built from the passkey response. */
    fun submitAuthorization(body: ByteArray) {
        call("v1/passkey/verify", body)
    }

    /** Sends a short-lived assertion issued by the NAS gateway. */
    fun submitAssertion(assertion: String) {
        call("v1/assertion", buildJsonObject { put("assertion", assertion) }.toString().toByteArray())
    }

    /** Uploads one serialized EncryptedEnvelope and returns the id the relay stored it under. */
    fun upload(envelope: String): String =
        call("v1/snapshots", envelope.toByteArray()).getValue("id").jsonPrimitive.content

    fun revoke() {
        call("v1/revoke", ByteArray(0))
    }

    /** "authorized", "authorized_at", "snapshots" and the relay's "public_key" (a PublicKeyConfig). */
    fun status(): JsonObject = call("v1/status", null)

    private fun call(path: String, body: ByteArray?): JsonObject {
        check(base.isNotEmpty()) { "未设置学习中继地址" }
        val request = Request.Builder().url("$base/$path")
        if (body != null) request.post(body.toRequestBody(JSON))
        http.newCall(request.build()).execute().use { response ->
            val text = response.body!!.string()
            if (!response.isSuccessful) throw IOException("学习中继 $path: HTTP ${response.code} $text")
            return Json.parseToJsonElement(text).jsonObject
        }
    }

    companion object {
        const val BASE_URL_PROPERTY = "privatefinance.learning_relay_url"
        private val JSON = "application/json".toMediaType()
        private val http = OkHttpClient()
    }
}
