/*
 * Records the local vision stage in the replay state only while the recognition revision still
 * matches and the replay is an on-device experiment.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.recognition.core.LocalVisionRunStage

internal class ReplayStageReport(
  private val revision: Long,
  private val model: MainViewModel,
  private val stage: LocalVisionRunStage
) {
  suspend operator fun invoke() {
    if (revision == model.recognitionRevision && model.recognitionReplay.value.onDeviceExperiment) {
            model.recognitionReplay.value = model.recognitionReplay.value.copy(
              localVisionStage = stage
            )
          }
  }
}
