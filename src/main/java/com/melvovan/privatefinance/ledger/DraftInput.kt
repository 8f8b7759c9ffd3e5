package com.melvovan.privatefinance.ledger

import java.math.BigDecimal
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * The editable form of one transaction, as a draft, a posting or a correction. transactionType is
 * one of BookkeepingCatalog.transactionTypes' codes. The fingerprint names the transaction by its
 * external id, else its idempotency key, so a screenshot captured again has the same one; it is
 * fixed when the input is first made, so edits by copy keep it and a correction stays in the same
 * history.
 */
@Serializable
data class DraftInput(
    val id: String = UUID.randomUUID().toString(),
    val idempotencyKey: String = "manual:$id",
    val occurredAt: Long = System.currentTimeMillis(),
    val transactionType: String = "expense",
    @Serializable(with = BigDecimalText::class) val amount: BigDecimal = BigDecimal.ZERO,
    val currency: String = "CNY",
    val category: String? = null,
    val counterparty: String? = null,
    val memo: String = "",
    val sourceAccountId: String? = null,
    val destinationAccountId: String? = null,
    val externalId: String? = null,
    val fingerprint: String = LocalLedger.fingerprint("", "0", currency, null, externalId ?: idempotencyKey),
)

/** Writes a BigDecimal as its plain text, so its scale survives the log. */
internal object BigDecimalText : KSerializer<BigDecimal> {
    override val descriptor = PrimitiveSerialDescriptor("BigDecimal", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeString(value.toPlainString())
    override fun deserialize(decoder: Decoder): BigDecimal = BigDecimal(decoder.decodeString())
}
