/*
 * Defines the blocking on-device model runtime and its inert default, a cancellation token shared
 * by caller and runtime, and the checks on a downloaded model. LocalModelCatalog holds the exact
 * approved manifests. LocalModelGate reports each precondition as its own labelled line,
 * ModelStoragePreflight checks free space before staging, and ModelVerification checks each staged
 * file's path, type, size and SHA-256 against an approved manifest.
 */
package com.melvovan.privatefinance.recognition.core

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/** The on-device vision-language model runtime. Calls block; [LocalModelCancellation] stops them. */
interface LocalModelRuntime {
    val isAvailable: Boolean
    val runtimeId: String
    val runtimeVersion: String

    fun load(directory: Path, manifest: WeightPackManifest, cancellation: LocalModelCancellation): Boolean

    fun unload()

    fun cancel(cancellation: LocalModelCancellation)

    fun reviewTransaction(
        input: RecognitionInput,
        missingFields: List<String>,
        cancellation: LocalModelCancellation,
        onProgress: (LocalVisionRunStage) -> Unit,
    ): RecognitionResult
}

/** Stands in until a real runtime is initialised: nothing is available and nothing loads. */
object NoOpLocalModelRuntime : LocalModelRuntime {
    override val isAvailable = false
    override val runtimeId = "none"
    override val runtimeVersion = "0"

    override fun load(directory: Path, manifest: WeightPackManifest, cancellation: LocalModelCancellation) = false

    override fun unload() = Unit

    override fun cancel(cancellation: LocalModelCancellation) = cancellation.cancel()

    /**
     * Always throws IllegalStateException; since isAvailable is false here, callers check
     * availability before asking for a review.
     */
    override fun reviewTransaction(
        input: RecognitionInput,
        missingFields: List<String>,
        cancellation: LocalModelCancellation,
        onProgress: (LocalVisionRunStage) -> Unit,
    ): RecognitionResult = throw IllegalStateException("端侧运行库不可用")
}

/** Cooperative cancellation and deadline token for one model load or run. */
class LocalModelCancellation(timeoutMillis: Long) {
    /**
     * The deadline is fixed when the token is created, so time spent before the first check
     * counts; a token made at time T with 90_000 reads as cancelled from T + 90_000, and a timeout
     * of 0 is expired at once.
     */
    private val deadline = System.currentTimeMillis() + timeoutMillis
    /**
     * Volatile so that a cancel() from another thread is seen by the thread polling the token.
     */
    @Volatile private var cancelled = false

    fun cancel() {
        cancelled = true
    }

    val isCancelled: Boolean get() = cancelled || System.currentTimeMillis() >= deadline

    /**
     * The explicit flag is checked first, so a token that was cancelled and has also expired
     * throws "cancelled" rather than "timeout".
     */
    fun throwIfCancelled() {
        if (cancelled) throw CancellationException("cancelled")
        if (System.currentTimeMillis() >= deadline) throw CancellationException("timeout")
    }
}

/** Progress of an on-device vision run, as shown in the on-device lab. */
enum class LocalVisionRunStage { ReadingInput, LoadingModel, EncodingImage, Generating, CandidateRejected }

data class ModelFile(val path: String, val sizeBytes: Long, val sha256: String)

/** An approved downloadable model: its files with sizes and hashes, and the ABIs it runs on. */
data class LocalModelManifest(
    val id: String,
    val version: String,
    val files: List<ModelFile>,
    val supportedAbis: Set<String>,
) {
    val sizeBytes: Long get() = files.sumOf { it.sizeBytes }
}

enum class ModelInstallState { Absent, Staging, Verified, Installed, Failed }

/** Allow-list of approved model manifests. */
class LocalModelCatalog(manifests: List<LocalModelManifest>) {
    private val approved = manifests.toList()

    /**
     * Membership uses data-class equality, so id, version, ABI set and every file's path, size and
     * hash must all match an approved entry; a manifest with no files is refused even if it is
     * listed.
     */
    fun approves(manifest: LocalModelManifest): Boolean = manifest.files.isNotEmpty() && manifest in approved
}

data class LocalModelEnvironment(
    val experimentalBuild: Boolean,
    val experimentEnabled: Boolean,
    val modelEnabled: Boolean,
    val runtimeId: String,
    val runtimeVersion: String,
    val runtimeAvailable: Boolean,
)

/** One pass/fail line of the local-model checklist. */
data class LocalModelGateCheck(val label: String, val passed: Boolean, val detail: String)

/**
 * Returns five checks in a fixed order and combines none of them into a single answer.
 */
object LocalModelGate {
    fun inspect(
        manifest: LocalModelManifest?,
        environment: LocalModelEnvironment,
        catalog: LocalModelCatalog,
    ): List<LocalModelGateCheck> = listOf(
        LocalModelGateCheck("实验构建", environment.experimentalBuild, if (environment.experimentalBuild) "本构建包含端侧实验" else "正式构建不含端侧模型"),
        LocalModelGateCheck("实验开关", environment.experimentEnabled, if (environment.experimentEnabled) "已开启" else "识别实验未开启"),
        LocalModelGateCheck("模型开关", environment.modelEnabled, if (environment.modelEnabled) "已开启" else "端侧模型未开启"),
        LocalModelGateCheck(
            "运行库",
            environment.runtimeAvailable,
            "${environment.runtimeId}/${environment.runtimeVersion}" + if (environment.runtimeAvailable) "" else "（不可用）",
        ),
        LocalModelGateCheck(
            "模型清单",
            manifest != null && catalog.approves(manifest),
            when {
                manifest == null -> "没有唯一的内置模型"
                catalog.approves(manifest) -> "${manifest.id} ${manifest.version}"
                else -> "${manifest.id} 不在批准目录中"
            },
        ),
    )
}

object ModelStoragePreflight {
    /** Keeps this much free after staging, so a download never fills the disk. */
    const val MARGIN_BYTES = 256L * 1024 * 1024

    /**
     * The space left after staging must be at least MARGIN_BYTES: with 1 GiB free, 700 MiB leaves
     * 324 MiB and passes, while 800 MiB leaves 224 MiB and fails; a negative size is refused.
     */
    fun canStage(requiredBytes: Long, freeBytes: Long): Boolean =
        requiredBytes >= 0 && freeBytes - requiredBytes >= MARGIN_BYTES
}

object ModelVerification {
    /** Problems found in [directory] against an approved [manifest]; empty means every file matches. */
    fun verifyDirectory(directory: Path, manifest: LocalModelManifest, catalog: LocalModelCatalog): List<String> {
        // An unapproved manifest yields this single problem, and no file is touched.
        if (!catalog.approves(manifest)) return listOf("manifest_not_approved")
        val base = directory.toAbsolutePath().normalize()
        return manifest.files.mapNotNull { file ->
            val target = base.resolve(file.path).normalize()
            when {
                // A path passes only if WeightPackVerification.safeRelativePath accepts it and its
                // normalised target still lies under the normalised base, so an entry such as ../x
                // is reported rather than read.
                !WeightPackVerification.safeRelativePath(file.path) || !target.startsWith(base) -> "path_traversal:${file.path}"
                // NOFOLLOW_LINKS makes a symbolic link report as missing_file rather than being
                // followed.
                !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS) -> "missing_file:${file.path}"
                // Size is checked before the hash, so a file of the wrong length is never read in
                // full; the when stops at the first failing check, giving at most one problem per
                // file.
                Files.size(target) != file.sizeBytes -> "size_mismatch:${file.path}"
                !sha256Hex(Files.newInputStream(target, LinkOption.NOFOLLOW_LINKS)).equals(file.sha256, ignoreCase = true) ->
                    "hash_mismatch:${file.path}"
                else -> null
            }
        }
    }
}

internal fun sha256Hex(input: java.io.InputStream): String = input.use { stream ->
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(64 * 1024)
    while (true) {
        val read = stream.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
    }
    // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
    digest.digest().joinToString("") { "%02x".format(it) }
}
