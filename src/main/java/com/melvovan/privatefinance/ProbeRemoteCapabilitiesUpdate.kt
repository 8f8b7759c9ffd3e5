/*
 * Probes a remote endpoint's capabilities with the given token and applies the result only if the
 * user's inputs are still unchanged. A probe that fails becomes an error in the setup UI. A
 * successful probe saves the config and token, marks the token saved and clears the token input.
 * If the probed endpoint's origin differs from the saved one, authorization and server identity
 * are reset and the authorization generation is bumped.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.recognition.core.RemotePolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ProbeRemoteCapabilitiesUpdate(
  private val testVision: Boolean,
  private val model: MainViewModel,
  private val endpoint: String,
  private val token: String,
  private val modelName: String?,
  private val responsesApi: Boolean,
  private val probeRevision: Long,
  private val tokenHash: String,
  private val generation: Long
) {
  suspend operator fun invoke() {
              val probeResult = try {
                val image = if (testVision) {
                  // The test image is loaded on the IO dispatcher only when vision is tested;
                  // otherwise the probe gets a null image.
                  withContext(Dispatchers.IO) { model.loadTestImage() }
                } else null
                Result.success(
                  model.remoteCapabilitiesClient.probe(
                    endpoint,
                    token,
                    modelName,
                    responsesApi,
                    image
                  )
                )
              } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops; only other exceptions
                // become a failed result.
                throw e
              } catch (e: Exception) {
                Result.failure(e)
              }
              // Drop the result if the inputs changed while the probe was running.
              if (probeRevision != model.remoteProbeRevision || endpoint != model.remoteEndpointInput.value) {
                return
              }
              // A blank token input falls back to the stored token, so the hash is checked against
              // the token now in effect.
              val currentToken = model.remoteTokenInput.value
                .ifBlank { model.remoteSettings.token() }
              // A changed token or authorization generation also discards the result, so a stale
              // token or config is never saved.
              if (tokenHash != model.hashToken(currentToken) || generation != model.remoteConfig.value.authorizationGeneration) {
                return
              }
              // Example: with generation 3 and the same origin, authorization and identity stay
              // and the generation stays 3; with a new origin, authorization becomes false and the
              // generation becomes 4.
              model.remoteSetup.value = probeResult.fold(
                onSuccess = { capabilities ->
                  val originChanged = RemotePolicy.normalizeOrigin(model.remoteConfig.value.endpoint) != RemotePolicy.normalizeOrigin(endpoint)
                  val next = model.remoteConfig.value.copy(
                    endpoint = endpoint,
                    authorized = if (originChanged) false else model.remoteConfig.value.authorized,
                    authorizationGeneration = model.remoteConfig.value.authorizationGeneration + if (originChanged) 1 else 0,
                    serverIdentity = if (originChanged) "" else model.remoteConfig.value.serverIdentity
                  )
                  model.remoteConfig.value = next
                  model.remoteSettings.saveConfig(next)
                  model.remoteSettings.saveToken(token)
                  model.remoteTokenSaved.value = true
                  model.remoteTokenInput.value = ""
                  MainViewModel.RemoteSetupUi(
                    probed = capabilities,
                    endpoint = endpoint,
                    tokenHash = tokenHash,
                    configGeneration = next.authorizationGeneration
                  )
                },
                onFailure = { exception ->
                  MainViewModel.RemoteSetupUi(error = exception.message ?: "连接测试失败")
                }
              )
  }
}
