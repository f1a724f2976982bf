/*
 * Every billing call answers at once through its callback with ok false and error
 * not_rustore_build. Purchase and restore echo the requested product_id, and the activity, app
 * user id and intent are never read.
 */
package ru.elnovio.app

import android.app.Activity
import android.content.Intent
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Заглушка: на этой сборке вызовы биллинга возвращают `not_rustore_build`.
 */
object RuStorePaySupport {
    @Throws(JSONException::class)
    fun purchase(activity: Activity, productId: String, appUserId: String?, onResult: (JSONObject) -> Unit) {
        onResult(JSONObject().put("ok", false).put("error", "not_rustore_build").put("product_id", productId))
    }

    fun restoreActiveSubscription(productId: String, onResult: (JSONObject) -> Unit) {
        onResult(JSONObject().put("ok", false).put("error", "not_rustore_build").put("product_id", productId))
    }

    fun listSubscriptions(onResult: (JSONObject) -> Unit) {
        // The subscriptions key is always present as an empty array, so callers can iterate it
        // without a null check.
        onResult(JSONObject().put("ok", false).put("error", "not_rustore_build").put("subscriptions", JSONArray()))
    }

    fun proceedIntent(activity: Activity, intent: Intent?) {
        // no-op, нет RuStore — нет pending purchase
    }
}
