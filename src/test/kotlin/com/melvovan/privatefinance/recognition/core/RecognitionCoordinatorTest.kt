/*
 * Tests recognition from structured text and images, and the router that picks the next step.
 * Structured text is replayed through rules with an OCR engine that throws, proving OCR is never
 * called. The tests cover extracting the amount, direction and counterparty, rejecting date-like
 * and phone-like numbers, and reporting several amounts as a conflict. They also check that an
 * unreadable image stops at the OCR stage and how far the router escalates under each policy.
 */
package com.melvovan.privatefinance.recognition.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class RecognitionCoordinatorTest {
    /**
     * Any OCR call during structured-text replay throws and fails the test.
     */
    private val noOcr = RecognitionCoordinator(object : OcrEngine {
        override val version = "none"
        override suspend fun recognize(imageRef: String) = error("structured text must not call OCR")
    })

    private fun input(text: String = "", imageRef: String? = null) =
        RecognitionInput("i", 1, RecognitionSource.SelectedImage, 0, imageRef = imageRef, text = text)

    @Test
    fun extractsAmountDirectionAndFieldsFromPaymentTexts() {
        // "-¥1,025.80" loses its thousands separator and trailing zero to become "1025.8". The
        // success line and minus sign give Expense, and the merchant label gives the counterparty.
        val expense = noOcr.replayStructuredText(input("支付成功\n-¥1,025.80\n商户：瑞幸咖啡\n2024-05-01 12:30"), RecognitionPolicy(false))
        assertEquals(RecognitionVerdict.Financial, expense.result.verdict)
        assertEquals(RecognitionFields("1025.8", "CNY", TransactionDirection.Expense, "瑞幸咖啡", true), expense.result.fields)
        // A complete financial result is accepted with no escalation.
        assertEquals(RecognitionRouteAction.Accept, expense.route.action)

        // "+100.00元" becomes "100", and the person after the payer label does not affect the
        // amount.
        assertEquals(listOf("100"), ScreenshotSuggestions.amounts("收款成功 +100.00元 付款方：张三"))
        assertEquals(TransactionDirection.Income, ScreenshotSuggestions.direction("收款成功 +100.00元 付款方：张三"))
        assertEquals(TransactionDirection.Refund, ScreenshotSuggestions.direction("退款到账 ¥9.90"))
        assertEquals(TransactionDirection.Expense, ScreenshotSuggestions.direction("付款成功 收款方：便利店"))
    }

    @Test
    fun datesTimesAndPhoneNumbersAreNoAmount() {
        // Holds a date, a time, an eleven-digit phone number and an eight-digit order number, and
        // none of them may be read as an amount.
        val text = "会议提醒 2024-05-01 12:30 电话 13800138000 订单 20240501"
        assertEquals(emptyList<String>(), ScreenshotSuggestions.amounts(text))
        val trace = noOcr.replayStructuredText(input(text), RecognitionPolicy(false))
        assertEquals(RecognitionVerdict.NonFinancial, trace.result.verdict)
        assertNull(trace.result.fields.amount)
    }

    @Test
    fun severalAmountsAreAConflictNotAGuess() {
        // A paid amount and a balance both look like amounts. The result stays Unknown, lists both
        // normalised values as one conflict and marks the amount missing.
        val result = noOcr.replayStructuredText(input("付款 ¥12.00 余额 ¥88.50"), RecognitionPolicy(false)).result
        assertEquals(RecognitionVerdict.Unknown, result.verdict)
        assertNull(result.fields.amount)
        assertEquals(listOf("金额不唯一：12、88.5"), result.conflicts)
        assertTrue("amount" in result.missing)
    }

    @Test
    fun ocrFailureStopsAtOcrStage() = runBlocking {
        val failing = RecognitionCoordinator(object : OcrEngine {
            override val version = "test-ocr"
            // OCR returns no text and an error message.
            override suspend fun recognize(imageRef: String) = OcrResult("", emptyList(), "无法读取图片")
        })
        val trace = failing.replayImage(input(imageRef = "content://x"), RecognitionPolicy(false, allowRemoteText = true, allowRemoteVision = true))
        // Failure is reported at the Ocr stage with an Unknown verdict.
        assertEquals(RecognitionStage.Ocr, trace.result.stage)
        assertEquals(RecognitionVerdict.Unknown, trace.result.verdict)
        // No OCR text to send, so the router skips remote text and escalates to vision.
        assertEquals(RecognitionRouteAction.RemoteVision, trace.route.action)
    }

    @Test
    fun routerEscalatesOnlyAsFarAsThePolicyAllows() {
        val partial = RecognitionResult(RecognitionVerdict.Unknown, RecognitionFields(amount = "5"), stage = RecognitionStage.Rules)
        val image = input(imageRef = "content://x")
        // With all three policy flags on, a partial result escalates to remote text first.
        // Clearing the second flag moves it to remote vision, and the first flag alone gives the
        // on-device experiment.
        assertEquals(RecognitionRouteAction.RemoteText, RecognitionRouter.decide(image, partial, RecognitionPolicy(true, true, true)).action)
        assertEquals(RecognitionRouteAction.RemoteVision, RecognitionRouter.decide(image, partial, RecognitionPolicy(true, false, true)).action)
        assertEquals(RecognitionRouteAction.OnDeviceExperiment, RecognitionRouter.decide(image, partial, RecognitionPolicy(true)).action)
        // An input with neither image nor text falls back to manual entry even with the third flag
        // on.
        assertEquals(RecognitionRouteAction.Manual, RecognitionRouter.decide(input(), partial, RecognitionPolicy(false, false, true)).action)
        val nonFinancial = partial.copy(verdict = RecognitionVerdict.NonFinancial)
        // A non-financial verdict is accepted whatever the policy allows.
        assertEquals(RecognitionRouteAction.Accept, RecognitionRouter.decide(image, nonFinancial, RecognitionPolicy(true, true, true)).action)
    }
}
