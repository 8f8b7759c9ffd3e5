/*
 * Runs the remote server as one recognition stage for an orchestration task, either classifying
 * chosen candidates or extracting fields from the input. `execute` loads the config and opens a
 * `RemoteStageCaller` for the input's source. It then sends text, OCR, vision or classify calls
 * through that caller and turns the answers into candidates. `RemoteStageCaller` checks each call
 * in turn against the grant's stage and data kind, the send check and the daily budget. It then
 * builds the request context and records every refusal or stale answer in `messages`, which
 * `reason` joins into the execution's explanation.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.OcrResult
import com.melvovan.privatefinance.recognition.core.RecognitionCandidate
import com.melvovan.privatefinance.recognition.core.RecognitionCandidateExtras
import com.melvovan.privatefinance.recognition.core.RecognitionExecution
import com.melvovan.privatefinance.recognition.core.RecognitionExecutor
import com.melvovan.privatefinance.recognition.core.RecognitionExecutorLocation
import com.melvovan.privatefinance.recognition.core.RecognitionExecutorModality
import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationPolicy
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationTask
import com.melvovan.privatefinance.recognition.core.RecognitionRequestedField
import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionTaskKind
import com.melvovan.privatefinance.recognition.core.RemoteAuthorizationGrant
import com.melvovan.privatefinance.recognition.core.RemoteDataKind
import com.melvovan.privatefinance.recognition.core.RemoteRequestContext
import com.melvovan.privatefinance.recognition.core.RemoteResponseContext
import com.melvovan.privatefinance.recognition.core.RemoteStage
import com.melvovan.privatefinance.recognition.core.providedFieldsOf
import java.util.UUID

/**
 * The remote server as a stage of [com.melvovan.privatefinance.recognition.RecognitionService]:
 * text first (remote OCR when the input has no text yet), the vision model when fields are still
 * missing, or a category for classify tasks. Only what the saved grant allows is sent, each call
 * within today's budget and after the policy's send check.
 */
class RemoteRecognitionExecutor(
    private val settings: RemoteRecognitionSettings,
    private val imagePayload: suspend (String) -> ByteArray,
    private val imageNetworkAllowed: () -> Boolean,
    private val client: RemoteRecognitionClient = RemoteRecognitionClient(),
) : RecognitionExecutor {
    /**
     * Also the prefix of every extracted candidate id, e.g. "remote-0".
     */
    override val executorId = "remote"
    override val location = RecognitionExecutorLocation.Remote

    /**
     * Returns an empty execution with a reason, and sends nothing, when no grant covers the
     * input's source.
     */
    override suspend fun execute(task: RecognitionOrchestrationTask, policy: RecognitionOrchestrationPolicy): RecognitionExecution {
        val config = settings.loadConfig()
        // The send lambda runs before every call, so a policy refusal or a change of epoch stops
        // later stages even after earlier ones were sent.
        val caller = RemoteStageCaller.open(settings, client, config, task.input, send = { policy.send() && policy.currentEpoch() })
            ?: return RecognitionExecution(emptyList(), null, "远端未授权该来源")
        if (task.taskKind == RecognitionTaskKind.Classify) {
            // Sorted so the same vocabulary always goes out in the same order.
            val categories = policy.categoryVocabulary.sorted()
            // Only candidates whose id is in `task.classification` are sent. A candidate whose
            // classify call is refused or stale is dropped from the result rather than returned
            // unclassified.
            val classified = task.candidates.filter { it.id in task.classification }.mapNotNull { candidate ->
                val text = listOfNotNull(task.input.text, candidate.result.fields.counterparty).filter(String::isNotBlank).joinToString("\n")
                // The category replaces the candidate's extras, and its fields are kept as they
                // were.
                caller.classify(text, categories)?.let { candidate.copy(extras = RecognitionCandidateExtras(it)) }
            }
            return RecognitionExecution(classified, RecognitionExecutorModality.Text, caller.reason(classified.size))
        }
        var text = task.input.text
        val imageRef = task.input.imageRef
        var modality: RecognitionExecutorModality? = null
        // Remote OCR runs only when there is no text yet, an image reference exists, the model is
        // not a custom one, the grant allows OCR with image data, and the network currently allows
        // images.
        if (text.isBlank() && imageRef != null && !config.customModel && caller.allows(RemoteStage.Ocr) && imageNetworkAllowed()) {
            // A refused or stale OCR call leaves the text empty, so the text stage below is
            // skipped.
            text = caller.ocr(imagePayload(imageRef))?.text.orEmpty()
            modality = RecognitionExecutorModality.Image
        }
        var results = emptyList<RecognitionResult>()
        if (text.isNotBlank()) {
            results = caller.text(text)?.candidates.orEmpty()
            // Keeps Image when the text came from remote OCR.
            modality = modality ?: RecognitionExecutorModality.Text
        }
        // Category is left out because classify tasks provide it, not extraction.
        val needed = task.requestedFields - RecognitionRequestedField.Category
        // Vision runs when no single result provides every needed field. If Amount and Direction
        // are needed and the only result has just an amount, vision is called. With nothing
        // needed, vision runs only when there are no results at all.
        if (results.none { providedFieldsOf(it.fields).containsAll(needed) } && imageRef != null &&
            caller.allows(RemoteStage.Vision) && imageNetworkAllowed()
        ) {
            // A vision answer replaces the text results rather than adding to them. A null answer
            // keeps the text results and their modality.
            caller.vision(text, imagePayload(imageRef))?.let { results = it.candidates; modality = RecognitionExecutorModality.Image }
        }
        // Ids follow result order, e.g. "remote-0", "remote-1".
        val candidates = results.mapIndexed { index, result -> RecognitionCandidate("$executorId-$index", result, providedFieldsOf(result.fields)) }
        return RecognitionExecution(candidates, modality, caller.reason(candidates.size))
    }
}

/**
 * Sends one input's stages as the grant allows: each call is checked against the grant's stage
 * and data kind, [send] and today's budget before it goes out; refusals are collected as
 * [messages]. Stale answers come back as null.
 */
internal class RemoteStageCaller private constructor(
    private val settings: RemoteRecognitionSettings,
    private val client: RemoteRecognitionClient,
    private val endpoint: String,
    private val grant: RemoteAuthorizationGrant,
    private val input: RecognitionInput,
    private val send: () -> Boolean,
    private val onSent: (RemoteStage) -> Unit,
) {
    /**
     * Public and mutable so callers such as the replay session can add their own notes alongside
     * the refusals.
     */
    val messages = mutableListOf<String>()
    /**
     * Read once when the caller is built, so a token saved later is not used by this caller.
     */
    private val token = settings.token()

    fun allows(stage: RemoteStage): Boolean =
        stage in grant.stages && dataKind(stage) in grant.dataKinds

    /**
     * Only the JPEG size counts toward the byte budget.
     */
    suspend fun ocr(jpeg: ByteArray): OcrResult? = dispatch(RemoteStage.Ocr, jpeg.size.toLong()) { client.ocr(endpoint, token, it, jpeg) }

    suspend fun text(text: String): RemoteResponseContext? = dispatch(RemoteStage.Text, bytes(text)) { client.text(endpoint, token, it, text) }

    /**
     * Both parts count, e.g. 300 UTF-8 bytes of text plus a 50,000-byte JPEG reserve 50,300 bytes.
     */
    suspend fun vision(text: String, jpeg: ByteArray): RemoteResponseContext? =
        dispatch(RemoteStage.Vision, bytes(text) + jpeg.size) { client.vision(endpoint, token, it, text, jpeg) }

    suspend fun classify(text: String, categories: List<String>): String? =
        dispatch(RemoteStage.Classify, bytes(text)) { client.classify(endpoint, token, it, text, categories) }

    /**
     * Refusals come first and the candidate count last, all joined with the full-width semicolon.
     */
    fun reason(found: Int): String = (messages + "远端给出 $found 个候选").joinToString("；")

    /**
     * The checks run in order and the first failing one gives the message. The budget is reserved
     * only after the grant and send checks pass, so a refused call uses no budget. A reserved call
     * still counts even when its answer turns out to be stale.
     */
    private suspend fun <T> dispatch(stage: RemoteStage, bytes: Long, call: suspend (RemoteRequestContext) -> T?): T? {
        val refusal = when {
            !allows(stage) -> "未授权远端 ${stage.name}"
            !send() -> "远端发送未获许可"
            !settings.tryReserve(stage, bytes) -> "今日远端额度已用完"
            else -> null
        }
        if (refusal != null) {
            messages += refusal
            return null
        }
        // The idempotency key repeats for the same input revision, grant generation and stage,
        // while the request id is new on every call.
        val context = RemoteRequestContext(
            requestId = UUID.randomUUID().toString(),
            idempotencyKey = "${input.id}:${input.revision}:${grant.generation}:${stage.name}",
            inputId = input.id,
            inputRevision = input.revision,
            authorizationGeneration = grant.generation,
            source = input.source,
            stage = stage,
        )
        // Reported before the call, so a call that fails or comes back stale has still been
        // counted as sent.
        onSent(stage)
        // A null answer from the client is treated as stale and recorded, and the caller receives
        // null.
        return call(context).also { if (it == null) messages += "远端 ${stage.name} 结果已过期，已丢弃" }
    }

    /**
     * Kotlin's default charset here is UTF-8, so non-ASCII text counts more than one byte per
     * character.
     */
    private fun bytes(text: String) = text.toByteArray().size.toLong()

    /**
     * OCR and Vision carry the image; every other stage carries text only.
     */
    private fun dataKind(stage: RemoteStage) =
        if (stage == RemoteStage.Ocr || stage == RemoteStage.Vision) RemoteDataKind.Image else RemoteDataKind.Text

    companion object {
        /** Null when nothing is authorized for [input]'s source, so nothing can be sent. */
        fun open(
            settings: RemoteRecognitionSettings,
            client: RemoteRecognitionClient,
            config: RemoteRecognitionConfig,
            input: RecognitionInput,
            send: () -> Boolean,
            onSent: (RemoteStage) -> Unit = {},
        ): RemoteStageCaller? {
            // Null when the config has no grant, or its grant does not list the input's source.
            val grant = config.grant()?.takeIf { input.source in it.sources } ?: return null
            // The endpoint comes from the config passed in, so a retargeted config sends to its
            // own endpoint.
            return RemoteStageCaller(settings, client, config.endpoint, grant, input, send, onSent)
        }
    }
}
