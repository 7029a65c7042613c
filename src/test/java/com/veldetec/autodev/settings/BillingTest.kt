/*
 * Seeds 100 points for an identity, charges one usage, then opens the billing page and checks the
 * balance and ledger it shows. For personal u1p, 100 − 1.5 shows "98.5" and a "-1.5" entry. For
 * enterprise u1e, 100 − 2 shows "98" with "本月已消耗 2 点".
 */
package com.veldetec.autodev.settings

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.veldetec.autodev.testing.AppRule
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 查看算力(任务 24):个人版余额与账单,企业身份额度与账单,数字取自替身服务端。 */
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    @get:Rule val app = AppRule()

    private fun openBilling(identity: String, kind: String, cost: Double) {
        app.signIn()
        if (identity != "u1e") runBlocking { app.env.auth.switchAccount(identity) }
        // Credit and charge run after sign-in and any switch, and before launch, so the first load
        // already has the numbers.
        app.credit(identity, 100.0)
        app.state.charge(app.state.identities.getValue(identity), kind, cost)
        app.launch()
        app.compose.waitUntil(10_000) { app.compose.onAllNodesWithContentDescription("设置").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithContentDescription("设置").performClick()
        app.waitForText("算力余额与消费记录")
        app.compose.onNodeWithText("算力余额与消费记录").performClick()
    }

    /**
     * assertExists requires an exact match for each text.
     */
    private fun shows(vararg texts: String) = texts.forEach { app.compose.onNodeWithText(it).assertExists() }

    @Test fun personalShowsBalanceAndLedger() {
        openBilling("u1p", "stt", 1.5)
        app.waitForText("算力余额")
        // The usage kind "stt" is shown as "语音模型".
        shows("98.5", "语音模型", "-1.5")
    }

    @Test fun enterpriseShowsQuotaAndLedger() {
        openBilling("u1e", "chat", 2.0)
        app.waitForText("企业身份额度")
        // "chat" is shown as "通用模型"; whole numbers appear without a decimal part.
        shows("98", "本月已消耗 2 点", "通用模型", "-2")
    }
}
