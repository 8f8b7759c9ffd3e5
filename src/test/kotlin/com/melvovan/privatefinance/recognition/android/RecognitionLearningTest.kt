/*
 * Tests learning persistence through RecognitionLearningSettings and SimilarMemorySettings, both
 * over one SecureSettings, together with the LearningManagement and SimilarMemoryManagement steps.
 * Every state change is saved and loaded back before it is checked. Each test therefore also shows
 * that lifecycle, sample ids, memories and switches survive a round trip. Images are drawn as PNGs
 * in the cache dir and fingerprinted by ExactImageFingerprintPreprocessor, so identical drawings
 * under different names can be compared with altered ones.
 */
package com.melvovan.privatefinance.recognition.android

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvovan.privatefinance.recognition.core.ExactMemoryModality
import com.melvovan.privatefinance.recognition.core.LearnedRuleLifecycle
import com.melvovan.privatefinance.recognition.core.LearningManagement
import com.melvovan.privatefinance.recognition.core.RecognitionFields
import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionSource
import com.melvovan.privatefinance.recognition.core.RecognitionStage
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import com.melvovan.privatefinance.recognition.core.SimilarMemoryManagement
import com.melvovan.privatefinance.recognition.core.SimilarMemoryPolicy
import com.melvovan.privatefinance.recognition.core.TransactionDirection
import com.melvovan.privatefinance.security.SecureSettings
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecognitionLearningTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val settings = SecureSettings(context)
    private val learning = RecognitionLearningSettings(settings)
    private val similar = SimilarMemorySettings(settings)
    /**
     * A fixed clock passed as now to every save, proposal and memory; lookups and reviews use now
     * + 1.
     */
    private val now = 1_000_000L
    /**
     * Payment text that yields the financial rule and serves as every positive sample.
     */
    private val payment = "支付成功\n商户 星巴克\n付款金额 ¥32.50\n微信支付"

    private fun input(id: String, text: String = "") =
        RecognitionInput(id, 1, RecognitionSource.SelectedImage, now, imageRef = "content://$id", text = text)

    /**
     * direction is always Expense and the stage is always Rules; only the verdict and amount vary.
     */
    private fun result(verdict: RecognitionVerdict, amount: String? = null) = RecognitionResult(
        verdict, RecognitionFields(amount = amount, direction = TransactionDirection.Expense), stage = RecognitionStage.Rules,
    )

    /** A PNG of a white page with a dark band at [bandTop]; [mark] adds a small grey square. */
    private fun image(name: String, bandTop: Float, mark: Boolean = false): String {
        // The band is 280 by 100 pixels, from x 20 to 300. The mark is a 10-pixel square at (150,
        // 500), below a band placed at 100 or 300.
        val bitmap = Bitmap.createBitmap(320, 640, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawRect(20f, bandTop, 300f, bandTop + 100f, Paint().apply { color = Color.DKGRAY })
            if (mark) drawRect(150f, 500f, 160f, 510f, Paint().apply { color = Color.GRAY })
        }
        val file = File(context.cacheDir, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file).toString()
    }

    /**
     * prepare suspends, so it is run blocking on the file URI that image returns.
     */
    private fun prepare(ref: String) = runBlocking { ExactImageFingerprintPreprocessor(context).prepare(ref) }

    @Test fun positiveThenNegativeSamplesMoveTheStoredRuleToReady() {
        // A rule proposed from a Financial result with amount 32.50 is stored as Candidate. The !!
        // fails the test if proposeRule returns null.
        var rule = LearningManagement.proposeRule("r1", input("origin"), payment, result(RecognitionVerdict.Financial, "32.50"), now, "s0")!!
        learning.save(RecognitionLearningState(rules = listOf(rule)), now)
        assertEquals(LearnedRuleLifecycle.Candidate, learning.load().rules.single().lifecycle)
        // REQUIRED_POSITIVES positive samples with the payment text, then one negative with
        // unrelated text. If three were required, the samples would be s1, s2, s3 and then n1.
        val samples = (1..LearningManagement.REQUIRED_POSITIVES).map { Triple("s$it", payment, true) } +
            Triple("n1", "朋友圈\n今天天气不错", false)
        samples.forEachIndexed { index, (print, text, positive) ->
            rule = learning.load().rules.single()
            // The negative sample passes a null final result.
            val finalResult = if (positive) result(RecognitionVerdict.Financial, "32.50") else null
            val review = LearningManagement.reviewShadow(rule, input(print), text, finalResult, positive, print)
            learning.save(learning.load().copy(rules = listOf(review.rule)), now)
            val stored = learning.load().rules.single()
            // The rule stays Shadow through every positive sample and moves to ReadyToEnable only
            // after the final negative is reviewed.
            val expected = if (index == samples.lastIndex) LearnedRuleLifecycle.ReadyToEnable else LearnedRuleLifecycle.Shadow
            assertEquals(expected, stored.lifecycle)
        }
        val stored = learning.load().rules.single()
        assertEquals(listOf("n1"), stored.negativeSampleIds)
        // enable returns a copy in the Enabled state; the copy is not saved here.
        assertEquals(LearnedRuleLifecycle.Enabled, LearningManagement.enable(stored).lifecycle)
    }

    @Test fun exactMemorySuppressesTheSameImageOnly() {
        val secret = learning.loadOrCreateSecret()
        // A second settings object over the same SecureSettings returns the same secret bytes, so
        // the secret is persisted rather than regenerated.
        assertTrue(secret.contentEquals(RecognitionLearningSettings(settings).loadOrCreateSecret()))
        val first = prepare(image("a", 100f))
        val memory = LearningManagement.rememberExactNonFinancial(
            "m1", secret, input("a"), ExactMemoryModality.NormalizedImage, first, result(RecognitionVerdict.NonFinancial), now,
        )!!
        learning.save(RecognitionLearningState(memories = listOf(memory)), now)
        val memories = learning.load().memories

        // Looks up with input id b, not a, so a match can only come from the image fingerprint.
        // Both financial flags are false.
        fun find(ref: String) = LearningManagement.findExactMemory(
            memories, secret, input("b"), ExactMemoryModality.NormalizedImage, prepare(ref), now + 1,
            localFinancialBoundary = false, currentFinancial = false,
        )
        // A fresh file drawn the same way as a matches m1. Moving the band to 300 finds nothing.
        assertEquals("m1", find(image("a-again", 100f))?.id)
        assertNull(find(image("other", 300f)))
    }

    @Test fun similarMemoryInShadowModeIsFoundButDoesNotSuppress() {
        val text = "朋友圈\n今天天气不错"
        val shown = prepare(image("page", 100f))
        val features = SimilarImageShadow.features(input("page", text), shown, null)
        val origin = LearningManagement.rememberExactNonFinancial(
            "m2", learning.loadOrCreateSecret(), input("page"), ExactMemoryModality.NormalizedImage, shown,
            result(RecognitionVerdict.NonFinancial), now,
        )!!
        val memory = SimilarMemoryManagement.remember(origin, features, result(RecognitionVerdict.NonFinancial), now)!!
        // Shadow mode is switched on in the saved state, and the reload must hold exactly that one
        // memory.
        similar.save(SimilarMemoryState(shadowEnabled = true, memories = listOf(memory)), now)
        val stored = similar.load()
        assertEquals(1, stored.memories.size)

        val repeat = input("page-marked", text)
        // The repeat has the same text and differs from the page only by the small grey mark. All
        // three accept flags are false, live suppression is not allowed, and the policy takes
        // reviewVersion from the stored features.
        val review = SimilarMemoryManagement.review(
            stored.memories, repeat, SimilarImageShadow.features(repeat, prepare(image("page-marked", 100f, mark = true)), null),
            now + 1, structuredFinancial = false, localFieldsAccepted = false, modelDraftAccepted = false,
            policy = SimilarMemoryPolicy(shadowEnabled = stored.shadowEnabled, liveSuppressAllowed = false, reviewVersion = features.reviewVersion),
        )
        // The review finds m2 through the similar memory's exact origin but does not suppress the
        // repeat.
        assertEquals("m2", review.candidate?.exactOrigin?.id)
        assertFalse(review.shouldSuppress)
    }

    @Test fun clearingLearningMemoryEmptiesRulesAndMemoriesButKeepsSwitches() {
        val rule = LearningManagement.proposeRule("r2", input("origin"), payment, result(RecognitionVerdict.Financial, "32.50"), now, "s0")!!
        val shown = prepare(image("cleared", 100f))
        val memory = LearningManagement.rememberExactNonFinancial(
            "m3", learning.loadOrCreateSecret(), input("cleared"), ExactMemoryModality.NormalizedImage, shown,
            result(RecognitionVerdict.NonFinancial), now,
        )!!
        val features = SimilarImageShadow.features(input("cleared", "x"), shown, null)
        // Learning is saved switched off and shadow mode switched on, so the test can check that
        // both switches outlive the clear.
        learning.save(RecognitionLearningState(listOf(rule), listOf(memory), learningEnabled = false), now)
        // listOfNotNull keeps the state valid if remember returns null.
        similar.save(SimilarMemoryState(true, listOfNotNull(SimilarMemoryManagement.remember(memory, features, result(RecognitionVerdict.NonFinancial), now))), now)
        assertNotNull(learning.load().rules.singleOrNull())

        // Clearing copies the state with empty lists, which keeps every other field of each state.
        learning.save(learning.load().copy(rules = emptyList(), memories = emptyList()), now)
        similar.save(similar.load().copy(memories = emptyList()), now)
        val cleared = learning.load()
        assertTrue(cleared.rules.isEmpty() && cleared.memories.isEmpty())
        assertFalse(cleared.learningEnabled)
        assertTrue(similar.load().memories.isEmpty() && similar.load().shadowEnabled)
    }
}
