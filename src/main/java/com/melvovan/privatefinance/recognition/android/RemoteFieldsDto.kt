/*
 * Maps a recognition result decoded from JSON into the core RecognitionFields model, copying every
 * field and turning the direction text into a TransactionDirection constant.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RecognitionFields
import com.melvovan.privatefinance.recognition.core.TransactionDirection
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the payload take the defaults below, so only direction is never null.
 */
@Serializable
internal data class RemoteFieldsDto(
    val amount: String? = null,
    val currency: String? = null,
    val direction: String = "Unknown",
    val counterparty: String? = null,
    @SerialName("transaction_succeeded")
    val transactionSucceeded: Boolean? = null,
) {
    /**
     * valueOf needs the exact, case-sensitive constant name and throws IllegalArgumentException
     * for any other direction string.
     */
    fun toCore(): RecognitionFields = RecognitionFields(
        amount = amount,
        currency = currency,
        direction = TransactionDirection.valueOf(direction),
        counterparty = counterparty,
        transactionSucceeded = transactionSucceeded,
    )
}
