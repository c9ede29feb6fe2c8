/*
 * Stand-in for the Play Store's billing service (not rebuilt): it answers unpaid. Billing is
 * supported, nothing is owned, no product is on sale unless a test puts it in [products], and a
 * buy opens a purchase screen that nobody pays through. On a device the Play Store answers the
 * bind intent; under Robolectric the run registers this binder for it.
 */
package com.android.vending.billing

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.json.JSONObject

class PlayStoreBilling(private val context: Context) : IInAppBillingService.Stub() {
    /** Products on sale: id to the JSON of its details. */
    @JvmField
    val products = LinkedHashMap<String, String>()

    /** Owned purchases: token to the JSON of the purchase. */
    @JvmField
    val purchases = LinkedHashMap<String, String>()

    override fun isBillingSupported(apiVersion: Int, packageName: String, type: String) =
        if (apiVersion >= 3 && type == "inapp") OK else BILLING_UNAVAILABLE

    override fun getSkuDetails(apiVersion: Int, packageName: String, type: String, skusBundle: Bundle) = Bundle().apply {
        putInt("RESPONSE_CODE", OK)
        putStringArrayList("DETAILS_LIST", ArrayList(skusBundle.getStringArrayList("ITEM_ID_LIST").orEmpty().mapNotNull { products[it] }))
    }

    override fun getBuyIntent(apiVersion: Int, packageName: String, sku: String, type: String, developerPayload: String) = Bundle().apply {
        if (sku !in products) {
            putInt("RESPONSE_CODE", ITEM_UNAVAILABLE)
        } else {
            putInt("RESPONSE_CODE", OK)
            val purchase = Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku)
            putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE))
        }
    }

    override fun getPurchases(apiVersion: Int, packageName: String, type: String, continuationToken: String?) = Bundle().apply {
        putInt("RESPONSE_CODE", OK)
        putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList(purchases.values.map { JSONObject(it).getString("productId") }))
        putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(purchases.values))
        putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(purchases.values.map { "" }))
    }

    override fun consumePurchase(apiVersion: Int, packageName: String, purchaseToken: String) = when {
        purchaseToken.isEmpty() -> DEVELOPER_ERROR
        purchases.remove(purchaseToken) != null -> OK
        else -> ITEM_NOT_OWNED
    }

    companion object {
        const val OK = 0
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ITEM_NOT_OWNED = 8
    }
}
