package com.melvovan.privatefinance.sync

import android.content.Context
import com.melvovan.privatefinance.security.EncryptedEnvelope
import com.melvovan.privatefinance.security.PublicKeyConfig
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive

/**
 * Learning snapshots on their way to the relay: each is sealed with the relay's public key
 * (RSA-OAEP-256 wraps a fresh AES-256-GCM key), kept as a queued [LearningSyncJob] in
 * filesDir/learning-sync/jobs.json and uploaded oldest first, so an earlier snapshot that did not
 * get through is sent before a new one.
 */
class LearningCloudSync(context: Context, private val client: LearningRelayClient = LearningRelayClient()) {
    private val folder = File(context.filesDir, "learning-sync")
    private val jobsFile = File(folder, "jobs.json")
    private val revokedFile = File(folder, "revoked_at")

    fun jobs(): List<LearningSyncJob> =
        if (jobsFile.exists()) Json.decodeFromString(jobsFile.readText()) else emptyList()

    /** Queues [data] unless the same snapshot is already queued or sent, then uploads the queue. */
    fun upload(data: ByteArray) {
        var jobs = jobs()
        val dataHash = sha256(data)
        if (jobs.none { it.dataHash == dataHash }) {
            val key = Json.decodeFromJsonElement(PublicKeyConfig.serializer(), client.status().getValue("public_key"))
            val envelope = envelopeJson.encodeToString(EncryptedEnvelope.serializer(), seal(data, key))
            jobs = jobs + LearningSyncJob(envelope, sha256(envelope.toByteArray()), dataHash, Instant.now().toString())
            save(jobs)
        }
        jobs.forEachIndexed { index, job ->
            if (job.status != "queued") return@forEachIndexed
            val sent = runCatching { client.upload(job.envelope) }
            jobs = jobs.toMutableList().also {
                it[index] = sent.fold(
                    { id -> job.copy(remoteId = id, status = "uploaded", message = "已上传") },
                    { error -> job.copy(message = "上传失败：${error.message}") },
                )
            }
            save(jobs)
            sent.getOrThrow()
        }
    }

    /** Clears the local authorization and drops queued snapshots; true when the relay confirmed. */
    fun revoke(): Boolean {
        folder.mkdirs()
        revokedFile.writeText(Instant.now().toString())
        save(jobs().filter { it.status != "queued" })
        return runCatching { client.revoke() }.isSuccess
    }

    /** The relay's authorization, unless it was granted before the last local revocation. */
    fun authorized(): Boolean = runCatching {
        val status = client.status()
        val revokedAt = if (revokedFile.exists()) revokedFile.readText() else ""
        status.getValue("authorized").jsonPrimitive.boolean &&
            status.getValue("authorized_at").jsonPrimitive.content > revokedAt
    }.getOrDefault(false)

    fun summary(): String {
        val jobs = jobs()
        if (jobs.isEmpty()) return "尚无学习快照"
        val uploaded = jobs.count { it.status == "uploaded" }
        return "已上传 $uploaded 个，待上传 ${jobs.size - uploaded} 个；最近：${jobs.last().message}"
    }

    private fun save(jobs: List<LearningSyncJob>) {
        folder.mkdirs()
        jobsFile.writeText(Json.encodeToString(jobs))
    }

    private fun seal(data: ByteArray, key: PublicKeyConfig): EncryptedEnvelope {
        val der = Base64.getMimeDecoder().decode(key.pem.replace(Regex("-----[^-]+-----"), ""))
        val rsa = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        val aes = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val ciphertext = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, aes, GCMParameterSpec(128, iv))
            doFinal(data)
        }
        val wrapped = Cipher.getInstance("RSA/ECB/OAEPPadding").run {
            init(Cipher.ENCRYPT_MODE, rsa, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
            doFinal(aes.encoded)
        }
        val b64 = Base64.getEncoder()
        return EncryptedEnvelope(
            key_id = key.key_id,
            wrapped_key = b64.encodeToString(wrapped),
            iv = b64.encodeToString(iv),
            ciphertext = b64.encodeToString(ciphertext),
            ciphertext_sha256 = sha256(ciphertext),
        )
    }

    private companion object {
        val envelopeJson = Json { encodeDefaults = true }

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
