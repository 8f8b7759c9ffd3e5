package com.melvovan.privatefinance.recognition.android

/** Which recognition paths may touch a screenshot the user picked. */
data class SelectedImageAccess(
    val localOcrEnabled: Boolean,
    val remoteTextModel: Boolean,
    val remoteOcr: Boolean,
    val remoteVisionModel: Boolean,
) {
    /** The image itself leaves the device only through remote OCR or the vision model. */
    val sendsImage: Boolean get() = remoteOcr || remoteVisionModel

    /** Remote text needs text to read, from local or remote OCR. */
    val usesRemote: Boolean get() = sendsImage || remoteTextModel && localOcrEnabled

    val localOcr: Boolean get() = localOcrEnabled

    val canReadImage: Boolean get() = localOcrEnabled || sendsImage
}
