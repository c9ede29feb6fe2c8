/*
 * Drives the page's Play Store billing calls through Game against the PlayStoreBilling service
 * that Game binds. The test walks from an unconfigured store through product lookup, purchase,
 * ownership checks and consumption. Each step posts a json1 call and reads the answers sent back
 * under that call's callback. Calls that answer from background work are read through Game.await.
 * Store contents are put on game.billing before the calls that read them, so the order of steps
 * matters.
 */
package com.evdero

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    @Test
    fun storeAnswersUnpaidUntilATestPays() {
        val game = Game()
        // These six readers are only read after configure and initialize, so the emptiness check
        // covers every answer sent up to that point.
        val before = listOf("requestproductdata", "getpurchases", "restorepurchases", "buyproduct", "consumeproduct", "hasproduct")
            .map { game.call("googleinappbilling.$it", "\"productid\":\"gold\"") }
        // The first configure answers false; after initialize has answered "enabled", the same
        // call answers true.
        assertFalse(game.call("googleinappbilling.configure")().single().getBoolean("result"))
        assertEquals("enabled", game.call("googleinappbilling.initialize")().single().getString("result"))
        assertTrue(before.all { it().isEmpty() })
        assertTrue(game.call("googleinappbilling.configure")().single().getBoolean("result"))

        // Product details are kept as JSON strings keyed by product id. Only gold is put in, so
        // asking for gold and silver gives a count of 1.
        game.billing.products["gold"] = "{\"productId\":\"gold\",\"price\":\"€1\",\"price_amount_micros\":1000000}"
        // Products go in as numbered product0, product1 keys and come back flattened as
        // item0.productId and so on. The micros price is read back as a string.
        val products = game.await(game.call("googleinappbilling.requestproductdata", "\"product0\":\"gold\",\"product1\":\"silver\"")).single()
        assertEquals(1, products.getInt("count"))
        assertEquals("gold", products.getString("item0.productId"))
        assertEquals("1000000", products.getString("item0.price_amount_micros"))
        val owned = game.await(game.call("googleinappbilling.restorepurchases")).single()
        assertEquals(0, owned.getInt("count"))

        // Silver has no product entry, so buying it is refused at once. No purchase screen is
        // opened, so the next started screen is the gold one.
        val refused = game.call("googleinappbilling.buyproduct", "\"productid\":\"silver\"")().single()
        assertEquals("got BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE", refused.getString("message"))
        // This reader stays empty until the purchase screen's result reaches onActivityResult with
        // the same request code.
        val buy = game.call("googleinappbilling.buyproduct", "\"productid\":\"gold\"")
        val purchaseScreen = shadowOf(game.activity).nextStartedActivityForResult
        assertEquals("gold", purchaseScreen.intent.getStringExtra("sku"))
        val purchase = "{\"productId\":\"gold\",\"purchaseToken\":\"tok\"}"
        // The purchase is put in the store under its token before the result arrives, so the later
        // hasproduct, getpurchases and consumeproduct calls find it.
        game.billing.purchases["tok"] = purchase
        game.activity.onActivityResult(purchaseScreen.requestCode, Activity.RESULT_OK,
            Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "sig"))
        val bought = buy().single()
        assertEquals("success", bought.getString("result"))
        assertEquals("tok", bought.getString("item0.purchaseToken"))
        assertTrue(game.call("googleinappbilling.hasproduct", "\"productid\":\"gold\"")().single().getBoolean("result"))
        assertEquals(1, game.await(game.call("googleinappbilling.getpurchases")).single().getInt("count"))
        // A cancelled screen returns RESULT_CANCELED (0) where RESULT_OK (-1) is expected, and the
        // message reports both numbers.
        val cancelled = game.call("googleinappbilling.buyproduct", "\"productid\":\"gold\"")
        game.answerScreen(Activity.RESULT_CANCELED, Intent())
        assertEquals("the result code was #0. expected #-1", cancelled().single().getString("message"))

        // Without a purchasetoken the consume fails with code 5. Consuming tok succeeds once, and
        // a second consume of the same token fails with code 8.
        val noToken = game.await(game.call("googleinappbilling.consumeproduct")).single()
        assertEquals("got error responsecode #5", noToken.getString("message"))
        assertEquals("success", game.await(game.call("googleinappbilling.consumeproduct", "\"purchasetoken\":\"tok\"")).single().getString("result"))
        assertEquals("got error responsecode #8", game.await(game.call("googleinappbilling.consumeproduct", "\"purchasetoken\":\"tok\"")).single().getString("message"))
    }
}
