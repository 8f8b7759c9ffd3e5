package com.melvovan.privatefinance.recognition.core

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Candidate → Shadow (reviewed on samples) → ReadyToEnable → Enabled; pausing returns to ReadyToEnable. */
enum class LearnedRuleLifecycle {
    Candidate,
    Shadow,
    ReadyToEnable,
    Enabled,
    Revoked,
    ;

    fun label(): String = when (this) {
        Candidate -> "候选"
        Shadow -> "影子验证中"
        ReadyToEnable -> "可启用"
        Enabled -> "已启用"
        Revoked -> "已撤销"
    }
}

/** The anchors a learned rule looks for: all required ones, none of the forbidden ones. */
data class LearnedRuleDefinition(
    val source: RecognitionSource,
    val sourceId: String?,
    val sourceVersion: String?,
    val requiredAnchors: List<String>,
    val amountAnchor: String,
    val directionAnchor: String,
    val successAnchor: String,
    val forbiddenAnchors: List<String>,
)

/** A rule learned from a user-confirmed screenshot; sample lists hold sample fingerprints. */
data class LearnedRule(
    val id: String,
    val version: Int,
    val definition: LearnedRuleDefinition,
    val originInputId: String,
    val originSampleFingerprint: String?,
    val lifecycle: LearnedRuleLifecycle,
    val createdAt: Long,
    val expiresAt: Long?,
    val positiveSampleIds: List<String> = emptyList(),
    val negativeSampleIds: List<String> = emptyList(),
    val failedSampleIds: List<String> = emptyList(),
    val hitCount: Int = 0,
    val pauseReason: String? = null,
)

data class LearnedRuleReview(val rule: LearnedRule, val reason: String)

/** What an exact memory fingerprint was computed from. */
enum class ExactMemoryModality { NormalizedImage, Text }

/** A remembered "not a transaction" input, keyed by a secret-keyed fingerprint (no image kept). */
data class ExactMemory(
    val id: String,
    val source: RecognitionSource,
    val sourceId: String?,
    val sourceVersion: String?,
    val modality: ExactMemoryModality,
    val fingerprint: String,
    val reason: String,
    val createdAt: Long,
    val expiresAt: Long,
    val enabled: Boolean = true,
    val hitCount: Int = 0,
)

/** Rule learning and exact negative memory: pure functions over immutable state. */
object LearningManagement {
    const val REQUIRED_POSITIVES = 5
    const val REQUIRED_NEGATIVES = 1
    const val MAX_RULES = 50
    const val MAX_MEMORIES = 200
    private const val DAY = 24L * 60 * 60 * 1000
    const val RULE_TTL_MILLIS = 30 * DAY
    const val MEMORY_TTL_MILLIS = 90 * DAY

    /** The first enabled, unexpired rule of the input's source that fires on [text], with its result. */
    fun matchEnabled(rules: List<LearnedRule>, input: RecognitionInput, text: String, now: Long): Pair<LearnedRule, RecognitionResult>? =
        rules.asSequence()
            .filter { it.lifecycle == LearnedRuleLifecycle.Enabled && !expired(it, now) && it.definition.source == input.source }
            .firstNotNullOfOrNull { rule -> apply(rule, text)?.let { rule to it } }

    /** Fires when all required anchors and the amount anchor are present, no forbidden one is, and an amount follows the anchor. */
    internal fun apply(rule: LearnedRule, text: String): RecognitionResult? {
        val definition = rule.definition
        if (definition.requiredAnchors.any { it !in text } || definition.forbiddenAnchors.any { it in text }) return null
        val anchorAt = text.indexOf(definition.amountAnchor).takeIf { definition.amountAnchor.isNotEmpty() && it >= 0 } ?: return null
        val tail = text.substring(anchorAt + definition.amountAnchor.length).take(40)
        val amount = ScreenshotSuggestions.numbers(tail).firstOrNull()?.stripTrailingZeros()?.toPlainString() ?: return null
        val direction = if (definition.directionAnchor.isNotEmpty() && definition.directionAnchor in text) {
            ScreenshotSuggestions.direction(definition.directionAnchor)
        } else {
            TransactionDirection.Unknown
        }
        return RecognitionResult(
            verdict = RecognitionVerdict.Financial,
            fields = RecognitionFields(
                amount = amount,
                currency = ScreenshotSuggestions.currency(text),
                direction = direction,
                counterparty = ScreenshotSuggestions.counterparty(text),
                transactionSucceeded = if (definition.successAnchor.isNotEmpty()) definition.successAnchor in text else null,
            ),
            stage = RecognitionStage.Rules,
            engineVersion = "learned-rule/${rule.id}/v${rule.version}",
        )
    }

    /**
     * Proposes a candidate rule from a confirmed financial result: the label before the amount,
     * the direction and success words found, and up to three digit-free lines as required anchors.
     */
    fun proposeRule(
        id: String,
        input: RecognitionInput,
        recognizedText: String,
        result: RecognitionResult,
        nowEpochMillis: Long,
        sampleFingerprint: String,
    ): LearnedRule? {
        if (result.verdict != RecognitionVerdict.Financial) return null
        val amount = result.fields.amount?.trim()?.toBigDecimalOrNull() ?: return null
        val lines = recognizedText.lines().map(String::trim).filter(String::isNotEmpty)
        val amountLine = lines.firstOrNull { line -> ScreenshotSuggestions.numbers(line).any { it.compareTo(amount.abs()) == 0 } } ?: return null
        val amountAnchor = amountLine.substringBefore(amountLine.firstOrNull { it.isDigit() || it in "¥￥+-" } ?: return null)
            .trim().takeIf { it.length >= 2 } ?: return null
        // Only a word that reads as the confirmed direction anchors it, so 收款方 on an expense screen is skipped.
        val directionAnchor = listOf("退款", "转账", "收款", "到账", "支付", "付款", "消费", "支出")
            .firstOrNull { it in recognizedText && ScreenshotSuggestions.direction(it) == result.fields.direction }.orEmpty()
        val successAnchor = listOf("成功", "已支付", "已到账").firstOrNull { it in recognizedText }.orEmpty()
        val required = lines.filter { line -> line != amountLine && line.length in 2..20 && line.none(Char::isDigit) }.take(3)
        return LearnedRule(
            id = id,
            version = 1,
            definition = LearnedRuleDefinition(
                input.source, input.sourceName.ifEmpty { null }, input.sourceVersion.ifEmpty { null },
                required, amountAnchor, directionAnchor, successAnchor, emptyList(),
            ),
            originInputId = input.id,
            originSampleFingerprint = sampleFingerprint,
            lifecycle = LearnedRuleLifecycle.Candidate,
            createdAt = nowEpochMillis,
            expiresAt = nowEpochMillis + RULE_TTL_MILLIS,
        )
    }

    /**
     * Records one user-labelled sample against a candidate or shadow rule. A positive sample must
     * make the rule fire with the confirmed amount, a negative one must not make it fire; anything
     * else is a failure. Five positives, one negative and no failure make it ready to enable.
     */
    fun reviewShadow(
        rule: LearnedRule,
        input: RecognitionInput,
        localText: String,
        finalResult: RecognitionResult?,
        matched: Boolean,
        samplePrint: String,
    ): LearnedRuleReview {
        if (rule.lifecycle != LearnedRuleLifecycle.Candidate && rule.lifecycle != LearnedRuleLifecycle.Shadow) {
            return LearnedRuleReview(rule, "只有候选或影子规则可以复核样本")
        }
        val sample = samplePrint.takeIf(String::isNotBlank) ?: return LearnedRuleReview(rule, "缺少样本指纹，无法复核")
        if (sample in rule.positiveSampleIds || sample in rule.negativeSampleIds || sample in rule.failedSampleIds) {
            return LearnedRuleReview(rule, "该样本已复核过")
        }
        val fired = if (input.source == rule.definition.source) apply(rule, localText) else null
        val agrees = if (matched) {
            val expected = finalResult?.fields?.amount?.trim()?.toBigDecimalOrNull()
            val actual = fired?.fields?.amount?.toBigDecimalOrNull()
            expected != null && actual != null && expected.abs().compareTo(actual) == 0
        } else {
            fired == null
        }
        val reviewed = when {
            !agrees -> rule.copy(failedSampleIds = rule.failedSampleIds + sample)
            matched -> rule.copy(positiveSampleIds = rule.positiveSampleIds + sample)
            else -> rule.copy(negativeSampleIds = rule.negativeSampleIds + sample)
        }
        val ready = reviewed.failedSampleIds.isEmpty() &&
            reviewed.positiveSampleIds.size >= REQUIRED_POSITIVES && reviewed.negativeSampleIds.size >= REQUIRED_NEGATIVES
        val next = reviewed.copy(lifecycle = if (ready) LearnedRuleLifecycle.ReadyToEnable else LearnedRuleLifecycle.Shadow)
        val reason = when {
            !agrees -> "规则在该样本上判断错误，不能启用"
            ready -> "影子验证完成，可以启用"
            else -> "已记录：正例 ${next.positiveSampleIds.size}/$REQUIRED_POSITIVES · 反例 ${next.negativeSampleIds.size}/$REQUIRED_NEGATIVES"
        }
        return LearnedRuleReview(next, reason)
    }

    fun enable(rule: LearnedRule): LearnedRule {
        check(rule.lifecycle == LearnedRuleLifecycle.ReadyToEnable) { "规则需先完成影子验证" }
        return rule.copy(lifecycle = LearnedRuleLifecycle.Enabled, pauseReason = null)
    }

    /** Only an enabled rule pauses; it goes back to ReadyToEnable so it can be enabled again. */
    fun pause(rule: LearnedRule, reason: String): LearnedRule =
        if (rule.lifecycle != LearnedRuleLifecycle.Enabled) rule
        else rule.copy(lifecycle = LearnedRuleLifecycle.ReadyToEnable, pauseReason = reason)

    fun revoke(rule: LearnedRule): LearnedRule = rule.copy(lifecycle = LearnedRuleLifecycle.Revoked)

    /** Drops expired rules that were never enabled and repeated ids, and keeps at most [MAX_RULES]. */
    fun normalizeRules(rules: List<LearnedRule>, now: Long): List<LearnedRule> =
        rules.filterNot { expired(it, now) && it.lifecycle != LearnedRuleLifecycle.Enabled && it.lifecycle != LearnedRuleLifecycle.Revoked }
            .distinctBy { it.id }
            .take(MAX_RULES)

    private fun expired(rule: LearnedRule, now: Long) = rule.expiresAt != null && rule.expiresAt <= now

    /** HMAC-SHA256 of the modality and value under the device's learning secret, so a fingerprint reveals nothing off the device. */
    fun exactFingerprint(secret: ByteArray, input: RecognitionInput, modality: ExactMemoryModality, value: ByteArray): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        mac.update("${input.source.name}\u0000${modality.name}\u0000".toByteArray(Charsets.UTF_8))
        return mac.doFinal(value).joinToString("") { "%02x".format(it) }
    }

    /**
     * An enabled, unexpired memory with the same fingerprint. A memory never overrides a local
     * financial result unless [localFinancialBoundary] lets it.
     */
    fun findExactMemory(
        memories: List<ExactMemory>,
        secret: ByteArray,
        input: RecognitionInput,
        modality: ExactMemoryModality,
        value: ByteArray,
        now: Long,
        localFinancialBoundary: Boolean,
        currentFinancial: Boolean,
    ): ExactMemory? {
        if (currentFinancial && !localFinancialBoundary) return null
        val fingerprint = exactFingerprint(secret, input, modality, value)
        return memories.firstOrNull {
            it.enabled && it.expiresAt > now && it.modality == modality && it.source == input.source && it.fingerprint == fingerprint
        }
    }

    /** Remembers a confirmed non-financial input; null for any other verdict. */
    fun rememberExactNonFinancial(
        id: String,
        secret: ByteArray,
        input: RecognitionInput,
        modality: ExactMemoryModality,
        value: ByteArray,
        result: RecognitionResult,
        nowEpochMillis: Long,
    ): ExactMemory? {
        if (result.verdict != RecognitionVerdict.NonFinancial) return null
        return ExactMemory(
            id = id,
            source = input.source,
            sourceId = input.sourceName.ifEmpty { null },
            sourceVersion = input.sourceVersion.ifEmpty { null },
            modality = modality,
            fingerprint = exactFingerprint(secret, input, modality, value),
            reason = result.reasons.firstOrNull() ?: "确认非交易",
            createdAt = nowEpochMillis,
            expiresAt = nowEpochMillis + MEMORY_TTL_MILLIS,
        )
    }

    /** Drops expired memories and repeated fingerprints (the first wins), keeping at most [MAX_MEMORIES]. */
    fun pruneMemories(memories: List<ExactMemory>, now: Long): List<ExactMemory> =
        memories.filter { it.expiresAt > now }
            .distinctBy { listOf(it.fingerprint, it.source, it.sourceId, it.sourceVersion) }
            .take(MAX_MEMORIES)
}
