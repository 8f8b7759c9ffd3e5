/*
 * Checks how MainActivity reacts to the intents it is launched with: the home-screen widget's
 * quick actions and an image shared from another app. Rule order 0 makes FreshViewModelFactory the
 * outer rule around the empty compose rule. launch() points an intent at MainActivity and starts
 * it through ActivityScenario. It hands the created activity to a check, which unlocks it or
 * inspects its locked state through the compose rule.
 */
package com.melvovan.privatefinance

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import android.view.View
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotSelected
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = TALL)
class LaunchJobsTest {
    @get:Rule(order = 0) val fresh = FreshViewModelFactory()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * onActivity captures the instance, and check runs after it on the test thread; use closes the
     * scenario once check returns or throws.
     */
    private fun launch(intent: Intent, check: (MainActivity) -> Unit) {
        intent.setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            check(activity)
        }
    }

    @Test
    fun quickActionsOpenTheComposerInTheirMode() {
        // The home-screen widget, declared in the manifest: its three buttons start MainActivity with the quick actions.
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Exactly one receiver in this package must answer the widget update broadcast, and it
        // must be FinanceWidgetProvider.
        val receivers = app.packageManager.queryBroadcastReceivers(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName), 0)
        assertEquals(FinanceWidgetProvider::class.java.name, receivers.single().activityInfo.name)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Robolectric creates a widget from the provider and layout and returns its inflated view,
        // so its buttons can be clicked like real ones.
        val widget = widgets.getViewFor(widgets.createWidget(FinanceWidgetProvider::class.java, R.layout.finance_widget))
        // Expense, income and voice are clicked in that order; after each click
        // nextStartedActivity returns the intent it started, which must target MainActivity.
        val started = listOf(R.id.widget_expense, R.id.widget_income, R.id.widget_voice).map { button ->
            widget.findViewById<View>(button)!!.performClick()
            shadowOf(app).nextStartedActivity.also { assertEquals(MainActivity::class.java.name, it.component?.className) }
        }
        assertEquals(listOf(MainActivity.ACTION_QUICK_EXPENSE, MainActivity.ACTION_QUICK_INCOME, MainActivity.ACTION_QUICK_VOICE), started.map { it.action })
        (listOf(Intent()) + started).forEach { intent ->
            val action = intent.action
            // An Intent with no action is launched first. It must show no composer and request no
            // speech. Each quick action must show the composer, select the income chip only for
            // the income action, and request speech recognition only for the voice action.
            launch(intent) { activity ->
                compose.unlockWithDevice(activity)
                val composer = compose.onAllNodes(hasText("一句话记账，如：午饭 32")).fetchSemanticsNodes()
                // action is the assertion message, so a failure names the intent that was
                // launched.
                assertEquals(action, action != null, composer.isNotEmpty())
                if (action != null) {
                    compose.onNode(hasText("收入") and isSelectable())
                        .assert(if (action == MainActivity.ACTION_QUICK_INCOME) isSelected() else isNotSelected())
                }
                val voice = shadowOf(activity).nextStartedActivityForResult?.intent?.action
                assertEquals(action, action == MainActivity.ACTION_QUICK_VOICE, voice == RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            }
        }
    }

    @Test
    fun sharedImageWaitsForUnlockThenOpensCapture() {
        // Builds an ACTION_SEND intent carrying a PNG stream URI, in the form another app's share
        // sheet would send.
        fun share(uri: String) = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))
        launch(share("file:///sdcard/Pictures/pay.png")) { assertNull(it.vm.incomingSharedImage.value) }
        val shared = "content://media/external/images/media/7"
        // A content URI is held while the app is locked but not yet put into capture; unlocking
        // moves it into captureImage and opens the capture screen with a back button.
        launch(share(shared)) { activity ->
            compose.onNodeWithText("私财簿已锁定").assertExists()
            assertEquals(shared, activity.vm.incomingSharedImage.value)
            assertNull(activity.vm.captureImage.value)
            compose.unlockWithDevice(activity)
            assertEquals(shared, activity.vm.captureImage.value)
            compose.onNodeWithText("选择一张交易截图", substring = true).assertExists()
            compose.onNodeWithText("‹ 返回").assertExists()
        }
    }
}
