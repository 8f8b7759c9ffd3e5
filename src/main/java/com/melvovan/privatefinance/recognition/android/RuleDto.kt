/*
 * Serializable rule record holding identity, provenance, anchor strings, lifecycle, timestamps,
 * result lists and a hit count, visible only within this module.
 */
package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.Serializable

/**
 * When decoding, fields that default to null may be absent, but any other missing field makes
 * kotlinx.serialization throw.
 */
@Serializable
internal data class RuleDto(
    val id: String, val version: Int, val originInputId: String, val originSampleFingerprint: String? = null, val source: String, val sourceId: String? = null, val sourceVersion: String? = null,
    val requiredAnchors: List<String>, val amountAnchor: String, val directionAnchor: String, val successAnchor: String, val forbiddenAnchors: List<String>,
    val lifecycle: String, val createdAt: Long, val expiresAt: Long? = null, val positives: List<String>, val negatives: List<String>, val failures: List<String>, val hitCount: Int, val pauseReason: String? = null,
)
