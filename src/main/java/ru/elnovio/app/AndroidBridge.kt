package ru.elnovio.app

import android.webkit.JavascriptInterface

/**
 * The page's `window.Android`. Its methods run on WebView's JavaBridge thread; results go back to
 * the page through MainActivity's deliver… methods, which post to the UI thread.
 */
class AndroidBridge(private val activity: MainActivity) {
  @JavascriptInterface
  fun purchase(productId: String, appUserId: String?) {
    RuStorePaySupport.purchase(activity, productId, appUserId) { activity.deliverRuStorePurchaseResult(it) }
  }

  @JavascriptInterface
  fun restoreActiveSubscription(productId: String) {
    RuStorePaySupport.restoreActiveSubscription(productId) { activity.deliverRuStorePurchaseResult(it) }
  }

  @JavascriptInterface
  fun listSubscriptions() {
    RuStorePaySupport.listSubscriptions { activity.deliverRuStoreSubscriptionsResult(it) }
  }

  @JavascriptInterface
  fun getFcmToken(): String = FcmTokenHolder.token.orEmpty()

  @JavascriptInterface
  fun refreshFcmToken() {
    activity.refreshFcmToken()
  }

  @JavascriptInterface
  fun isNetworkAvailable(): Boolean = activity.isDeviceNetworkAvailable()
}
