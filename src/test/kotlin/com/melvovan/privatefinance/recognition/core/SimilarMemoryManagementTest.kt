/*
 * Tests near-duplicate memory of non-financial screenshots. A remembered entry carries a 64-bit
 * feature pattern. A later screenshot is suppressed when its pattern is within a small Hamming
 * distance and its other feature fields match. Suppression also needs a policy that allows live
 * suppression and no local financial signal; otherwise the candidate is only reported.
 */
package com.melvovan.privatefinance.recognition.core

import org.junit.Assert.*
import org.junit.Test

class SimilarMemoryManagementTest {
    private val input = RecognitionInput("in", 1, RecognitionSource.SelectedImage, 0)
    /**
     * single() requires exactly one reviewed manifest entry, whose version the features and policy
     * must carry.
     */
    private val version = ReviewedCosmeticRegionManifest.entries.single().reviewVersion
    private val origin = ExactMemory("m", RecognitionSource.SelectedImage, null, null, ExactMemoryModality.NormalizedImage, "fp", "非交易", 0, 10_000)
    private val memory = SimilarMemory(origin, SimilarFeatures("protected", 0b1111L, version))
    private val live = SimilarMemoryPolicy(shadowEnabled = true, liveSuppressAllowed = true, reviewVersion = version)

    private fun review(
        features: SimilarFeatures?,
        policy: SimilarMemoryPolicy = live,
        localFinancial: Boolean = false,
    ) = SimilarMemoryManagement.review(listOf(memory), input, features, 1, localFinancial, false, false, policy)

    @Test
    fun suppressesANearScreenshotOnlyWhenLiveSuppressionIsAllowed() {
        // 0b0011 differs from the stored 0b1111 in two bits, giving Hamming distance 2.
        val near = review(SimilarFeatures("protected", 0b0011L, version))
        assertTrue(near.shouldSuppress)
        assertEquals("m" to 2, near.candidate?.exactOrigin?.id to near.hammingDistance)

        // In shadow mode the same candidate is found but nothing is suppressed.
        val shadow = review(SimilarFeatures("protected", 0b0011L, version), live.copy(liveSuppressAllowed = false))
        assertFalse(shadow.shouldSuppress)
        assertEquals("m", shadow.candidate?.exactOrigin?.id)

        // A local financial signal prevents suppression.
        assertFalse(review(SimilarFeatures("protected", 0b0011L, version), localFinancial = true).shouldSuppress)
    }

    @Test
    fun farOrDifferentScreenshotsFindNoCandidate() {
        // -1L has all 64 bits set and differs from 0b1111 in 60 bits, which is too far to be a
        // candidate.
        assertNull(review(SimilarFeatures("protected", -1L, version)).candidate)
        // A different first feature value finds no candidate, and so do an unreviewed version and
        // absent features.
        assertNull(review(SimilarFeatures("other", 0b1111L, version)).candidate)
        assertNull(review(SimilarFeatures("protected", 0b1111L, "unreviewed")).candidate)
        assertNull(review(null).candidate)
    }

    @Test
    fun remembersOnlyNonFinancialResults() {
        val nonFinancial = RecognitionResult(RecognitionVerdict.NonFinancial, stage = RecognitionStage.Rules)
        // A non-financial result yields a memory equal to the fixture; a financial one yields
        // null.
        assertEquals(memory, SimilarMemoryManagement.remember(origin, memory.features, nonFinancial, 1))
        assertNull(SimilarMemoryManagement.remember(origin, memory.features, nonFinancial.copy(verdict = RecognitionVerdict.Financial), 1))
    }
}
