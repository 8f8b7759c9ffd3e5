package com.melvovan.privatefinance.recognition.core

/** One app's consent to having its windows read by accessibility capture. */
data class AccessibilitySourceConsent(val packageName: String, val allowed: Boolean, val consentedAt: Long)

/** All facts the capture gate needs to decide whether a window may be read. */
data class AccessibilityCaptureContext(
    val appAllowed: Boolean,
    val serviceConnected: Boolean,
    val globalCaptureEnabled: Boolean,
    val sensitiveFilterEnabled: Boolean,
    val packageName: String,
    val signingCertificateHashes: Set<String>,
    val versionCode: Long,
    val windowClassName: String,
    val eventWindowIsForeground: Boolean,
    val keyboardVisible: Boolean,
    val experimentalNoTemplate: Boolean,
)

/** The capture gate's verdict; the refusals are checked in declaration order. */
enum class AccessibilityCaptureDecision {
    ServiceDisconnected,
    GlobalCaptureDisabled,
    AppNotAllowed,
    SensitiveFiltered,
    NotForeground,
    KeyboardVisible,
    UnverifiedSigner,
    CaptureWithTemplate,
    CaptureWithoutTemplate,
    ;

    val captures: Boolean get() = this == CaptureWithTemplate || this == CaptureWithoutTemplate

    fun label(): String = when (this) {
        ServiceDisconnected -> "无障碍服务未连接"
        GlobalCaptureDisabled -> "采集总开关已关闭"
        AppNotAllowed -> "该应用未获同意"
        SensitiveFiltered -> "敏感状态下不采集"
        NotForeground -> "不是前台应用窗口"
        KeyboardVisible -> "键盘可见，可能正在输入"
        UnverifiedSigner -> "无法核对应用签名"
        CaptureWithTemplate -> "按模板采集"
        CaptureWithoutTemplate -> "无模板，仅实验采集"
    }

    companion object {
        fun decide(context: AccessibilityCaptureContext): AccessibilityCaptureDecision = when {
            !context.serviceConnected -> ServiceDisconnected
            !context.globalCaptureEnabled -> GlobalCaptureDisabled
            !context.appAllowed -> AppNotAllowed
            context.sensitiveFilterEnabled -> SensitiveFiltered
            !context.eventWindowIsForeground -> NotForeground
            context.keyboardVisible -> KeyboardVisible
            context.signingCertificateHashes.isEmpty() -> UnverifiedSigner
            context.experimentalNoTemplate -> CaptureWithoutTemplate
            else -> CaptureWithTemplate
        }
    }
}

/** Serialisable copy of one accessibility node; password nodes are never read. */
data class AccessibilityNodeSnapshot(
    val text: String?,
    val viewId: String? = null,
    val className: String? = null,
    val isPassword: Boolean = false,
)

/** Per-app screen template: the view ids whose text recognition reads, in order. */
data class AccessibilityTemplate(
    val id: String,
    val packageName: String,
    val version: String,
    val fieldViewIds: List<String>,
)

object AccessibilityInputAdapter {
    fun toRecognitionInput(
        nodes: List<AccessibilityNodeSnapshot>,
        packageName: String,
        template: AccessibilityTemplate,
        capturedAt: Long,
    ): RecognitionInput {
        val texts = template.fieldViewIds.flatMap { viewId -> visibleTexts(nodes.filter { it.viewId == viewId }) }
        return input(packageName, capturedAt, "${template.id}/${template.version}", texts)
    }

    fun toHandTestInput(
        nodes: List<AccessibilityNodeSnapshot>,
        packageName: String,
        capturedAt: Long,
        sourceVersion: String,
    ): RecognitionInput = input(packageName, capturedAt, sourceVersion, visibleTexts(nodes))

    private fun visibleTexts(nodes: List<AccessibilityNodeSnapshot>) =
        nodes.filterNot { it.isPassword }.mapNotNull { it.text?.trim()?.takeIf(String::isNotEmpty) }

    private fun input(packageName: String, capturedAt: Long, sourceVersion: String, texts: List<String>) = RecognitionInput(
        id = "accessibility:$packageName:$capturedAt",
        revision = capturedAt,
        source = RecognitionSource.Accessibility,
        capturedAtMillis = capturedAt,
        sourceName = packageName,
        sourceVersion = sourceVersion,
        text = texts.joinToString("\n"),
    )
}
