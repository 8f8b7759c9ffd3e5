package com.melvovan.privatefinance.ledger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 模板分录行。
 *
 * @property account 所用账户。
 * @property amount 金额字符串。
 * @property currency 可选的币种代码。
 * @property reporting 可选的报告金额。
 * @property quantity 可选的数量。
 * @property instrument 标的标志,默认为 false。
 * @property memo 可选备注。
 * @property condition 可选条件文本,序列化名为 `when`。
 */
@Serializable
data class TemplateLeg(
    val account: LegAccount,
    val amount: String,
    val currency: String? = null,
    val reporting: String? = null,
    val quantity: String? = null,
    val instrument: Boolean = false,
    val memo: String? = null,
    @SerialName("when") val condition: String? = null,
)
