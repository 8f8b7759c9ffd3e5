package com.melvovan.privatefinance

import android.app.Application
import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvovan.privatefinance.sync.LearningRelayClient
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject

// The two launchers that start learning cloud authorization, one with a passkey sign-in and
// one with a pasted assertion.
// Members used here and declared elsewhere in the class:
//   internal val developerOptionsUnlocked: MutableState<Boolean>
//   internal val learningCloudBusy: MutableState<Boolean>
//   internal suspend fun refreshLearningCloudStatus()
//   fun postMessage(text: String)
class MainViewModel(application: Application) : AndroidViewModel(application) {

    internal fun authorizeLearningCloud(context: Context): Job = viewModelScope.launch {
        // There is no suspension between this check and setting the flag, so a second tap returns
        // here until finally clears it.
        if (!developerOptionsUnlocked.value || learningCloudBusy.value) return@launch
        learningCloudBusy.value = true
        try {
            // One relay client serves both the options request and the authorization submit.
            val client = LearningRelayClient()
            val options = withContext(Dispatchers.IO) { client.authorizeOptions() }
            val credential = CredentialManager.create(context).getCredential(
                context,
                GetCredentialRequest(
                    listOf(GetPublicKeyCredentialOption(requestJson = options.getValue("options").toString())),
                )
            ).credential as? PublicKeyCredential
                ?: error("未获得通行密钥凭据")
            // The credential JSON is parsed first so that it is nested as an object, not a quoted
            // string, next to the challenge_id that came with these options.
            val body = buildJsonObject {
                put("challenge_id", options.getValue("challenge_id"))
                put("credential", Json.parseToJsonElement(credential.authenticationResponseJson))
            }.toString().toByteArray()
            withContext(Dispatchers.IO) {
                client.submitAuthorization(body)
                // This zeroing runs only after submitAuthorization returns normally.
                body.fill(0)
            }
            postMessage("腾讯云上传已授权；点击一键同步上传学习快照")
            refreshLearningCloudStatus()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            postMessage("授权未完成，请确认系统支持通行密钥，且已在原下载站登记通行密钥")
        } finally {
            learningCloudBusy.value = false
        }
    }

    internal fun authorizeLearningCloudAssertion(assertion: String): Job = viewModelScope.launch {
        if (!developerOptionsUnlocked.value || learningCloudBusy.value) return@launch
        learningCloudBusy.value = true
        try {
            // The limit is 16 * 1024 = 16384 chars. A blank or longer assertion throws here and
            // gets the generic failure message.
            require(assertion.isNotBlank() && assertion.length <= 16 * 1024)
            withContext(Dispatchers.IO) { LearningRelayClient().submitAssertion(assertion) }
            refreshLearningCloudStatus()
            postMessage("群晖上传授权已保存")
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            postMessage("授权失败，请使用群晖新签发的短期授权断言，而非 API Key 或同步令牌")
        } finally {
            learningCloudBusy.value = false
        }
    }

}
