/*
 * Holds one draft transaction whose property names serve directly as the JSON keys, with all four
 * required fields kept as strings.
 */
package com.melvovan.privatefinance.quick

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 草稿 JSON 数据类，字段采用 snake_case。
 * toBytes 输出 UTF-8 编码的 JSON 字节。
 */
@Serializable
data class QuickDraft(
    val occurred_at: String,
    val transaction_type: String,
    val amount: String,
    val currency: String,
    val counterparty: String? = null,
    val category: String? = null,
    val description: String? = null,
    val external_id: String? = null
) {
    /**
     * With the default Json settings, optional fields left null match their defaults and are left
     * out of the output instead of being written as null.
     */
    fun toBytes(): ByteArray = Json.encodeToString(this).toByteArray(Charsets.UTF_8)
}
