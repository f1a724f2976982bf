/*
 * Runs MainActivity under the plain Robolectric runner, where the app has no bundle, and checks
 * the jobs that need none: the missing-bundle page with its retry and mail links, load errors,
 * links to other hosts, file upload, downloads, and the page bridge's purchase, push-token and
 * network calls. Each test gets its own activity, WebView shadow and Android interface from the
 * field initialisers. overrides calls the WebViewClient's link handling directly. idle flushes the
 * main looper, because bridge results are posted to the UI thread before the page sees them.
 */
package ru.elnovio.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/**
 * WebView has no provider under Robolectric; this does the provider's part of parseResult: the
 * picked Uris for RESULT_OK, else null.
 */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
  /**
   * JvmStatic turns the companion function into a static method on the shadow, matching the static
   * parseResult it shadows. takeIf drops the Uri for any code but RESULT_OK, so RESULT_CANCELED
   * with data still gives null.
   */
  companion object {
    @JvmStatic
    @Implementation
    fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
      data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
  }
}

/** The jobs that need no bundle; this build has none (src/main/assets is not in the repo). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * JUnit builds a new instance per test, so these fields never carry an activity from one test to
   * the next.
   */
  private val activity = launch()
  private val web = shadowOf(activity.webView)
  /**
   * The cast fails at once if the name Android is bound to anything but AndroidBridge.
   */
  private val bridge = web.getJavascriptInterface("Android") as AndroidBridge

  private fun overrides(url: String) = web.webViewClient.shouldOverrideUrlLoading(activity.webView, request(url))

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun missingBundlePageOffersRetryAndSupport() {
    val page = web.lastLoadDataWithBaseURL
    // With no bundle, the activity loads the missing-bundle page as data under BASE_URL, and the
    // page carries a retry link on the elnovio scheme.
    assertEquals(MainActivity.BASE_URL, page.baseUrl)
    assertTrue(page.data.contains("Интерфейс не собран в APK") && page.data.contains("elnovio://retry"))

    // The retry link is intercepted and the page is loaded again, so the recorded load is a new
    // object.
    assertTrue(overrides("elnovio://retry"))
    assertNotSame(page, web.lastLoadDataWithBaseURL)
    assertTrue(overrides("mailto:help@trainer-portal.example"))
    assertEquals(Intent.ACTION_SENDTO, shadowOf(activity.get()).nextStartedActivity.action)
    // With checkActivities(true), starting an activity fails when nothing resolves it. The second
    // mailto therefore ends in a toast, yet it is still reported as handled.
    shadowOf(activity.get().application).checkActivities(true)
    assertTrue(overrides("mailto:help@trainer-portal.example"))
    assertEquals("Нет приложения для почты", ShadowToast.getTextOfLatestToast())

    // The missing-bundle page has no history, so back closes the activity.
    activity.get().onBackPressedDispatcher.onBackPressed()
    assertTrue(activity.get().isFinishing)
  }

  @Test
  fun loadErrorWithoutBundleShowsTheMissingBundlePage() {
    val client = web.webViewClient
    val error = object : WebResourceError() {
      override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
      override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }
    // The shell host's page starting ends the missing-bundle page.
    client.onPageStarted(activity.webView, MainActivity.SHELL_URL, null)
    // Kept so each error below can be judged by identity: is the same page object still shown?
    val shown = web.lastLoadDataWithBaseURL
    // A subresource error leaves the page alone; only the main-frame error after it replaces the
    // page.
    client.onReceivedError(activity.webView, request("${MainActivity.SHELL_URL}x.js", mainFrame = false), error)
    // Flushes anything the error handler posted to the main looper before the comparison.
    idle()
    assertSame(shown, web.lastLoadDataWithBaseURL)
    client.onReceivedError(activity.webView, request(MainActivity.SHELL_URL), error)
    idle()
    assertNotSame(shown, web.lastLoadDataWithBaseURL)
  }

  @Test
  fun otherHostsOpenInAnExternalApp() {
    // Hosts under the app's parent domain stay in the WebView: false lets WebView load them
    // itself.
    assertFalse(overrides("https://my.trainer-portal.example/plan"))
    assertFalse(overrides("https://cdn.trainer-portal.example/a.js"))
    // Any other host goes to an ACTION_VIEW intent, and WebView is told not to load it.
    assertTrue(overrides("https://other.example/terms"))
    val started = shadowOf(activity.get()).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, started.action)
    assertEquals("https://other.example/terms", started.dataString)
    shadowOf(activity.get().application).checkActivities(true)
    // When no app can take the link, the override returns false, and the WebView opens it itself.
    assertFalse(overrides("https://other.example/terms"))
  }

  @Test
  @Config(shadows = [ShadowFileChooserParams::class])
  fun fileUploadReturnsThePickedFile() {
    val chrome = web.webChromeClient
    val answers = mutableListOf<List<Uri>?>()
    // Opening a second chooser while the first is pending is expected to answer the first callback
    // with null. That is why answers begins with null and only the second callback gets the pick.
    assertTrue(chrome.onShowFileChooser(activity.webView, { answers += it?.toList() }, null))
    assertTrue(chrome.onShowFileChooser(activity.webView, { answers += it?.toList() }, null))
    val chooser = shadowOf(activity.get()).nextStartedActivityForResult
    assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
    val picked = Uri.parse("content://media/1")
    // The result reaches the activity, and the shadowed parseResult turns the picked Uri into a
    // one-element array.
    shadowOf(activity.get()).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
    assertEquals(listOf(null, listOf(picked)), answers)

    shadowOf(activity.get().application).checkActivities(true)
    // With no picker app, the chooser call returns false and a toast tells the user.
    assertFalse(chrome.onShowFileChooser(activity.webView, { answers += it?.toList() }, null))
    assertEquals("Нет приложения для выбора файла", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun downloadsAreQueuedInDownloadsElnoVio() {
    val listener = web.downloadListener
    // The content disposition is empty, so the file name comes from the URL's last segment. The
    // request is expected to carry the WebView's own User-Agent.
    listener.onDownloadStart("https://my.trainer-portal.example/files/report.pdf", "ua", "", "application/pdf", 10)
    val dm = shadowOf(activity.get().getSystemService(DownloadManager::class.java))
    val queued = shadowOf(dm.getRequest(0))
    assertTrue(queued.destination.path!!.endsWith("/Download/ElnoVio/report.pdf"))
    assertTrue(queued.requestHeaders.any { it.first == "User-Agent" && it.second == activity.webView.settings.userAgentString })
    assertEquals("report.pdf", queued.title)
    assertEquals("Скачивание: report.pdf", ShadowToast.getTextOfLatestToast())

    // A blob URL is not handed to DownloadManager: the request count stays one and a different
    // toast is shown.
    listener.onDownloadStart("blob:https://my.trainer-portal.example/1", "ua", "", "text/csv", 1)
    assertEquals(1, dm.requestCount)
    assertEquals("Скачивание через приложение…", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun purchasesAnswerUnpaidThroughThePage() {
    // In this build, every bridge call answers not_rustore_build through a global page callback.
    // The callback is guarded with &&, so a page without it gets no error.
    bridge.purchase("pro_month", "user-1")
    idle()
    assertEquals(
      """window.__onRuStorePurchaseResult && window.__onRuStorePurchaseResult({"ok":false,"error":"not_rustore_build","product_id":"pro_month"});""",
      web.lastEvaluatedJavascript,
    )
    bridge.restoreActiveSubscription("pro_year")
    idle()
    assertTrue(web.lastEvaluatedJavascript.contains("__onRuStorePurchaseResult({\"ok\":false,\"error\":\"not_rustore_build\",\"product_id\":\"pro_year\"})"))
    bridge.listSubscriptions()
    idle()
    // A failed subscriptions listing still carries an empty subscriptions array.
    assertTrue(web.lastEvaluatedJavascript.contains("__onRuStoreSubscriptionsResult({\"ok\":false,\"error\":\"not_rustore_build\",\"subscriptions\":[]})"))
  }

  @Test
  fun pushTokenReachesThePage() {
    // An old token is seeded to show that a launch replaces it with the messaging token.
    FcmTokenHolder.setToken("old")
    launch()
    idle()
    // The token Task is already complete, so its result can be read without waiting.
    val token = FirebaseMessaging.getInstance().token.result
    assertEquals(token, bridge.getFcmToken())

    FcmTokenHolder.setToken("old")
    val asked = shadowOf(activity.get()).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
    // Even with POST_NOTIFICATIONS denied, the token is expected to be fetched again, replacing
    // the reseeded old value.
    activity.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    idle()
    assertEquals(token, bridge.getFcmToken())
  }

  @Test
  fun networkStatusNeedsAnActiveNetworkWithInternet() {
    val cm = activity.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val internet = ShadowNetworkCapabilities.newInstance()
    shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // The network counts as available only when the active network reports
    // NET_CAPABILITY_INTERNET. Capabilities without it, or no active network at all, give false.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
    assertTrue(bridge.isNetworkAvailable())
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
    assertFalse(bridge.isNetworkAvailable())
    shadowOf(cm).setActiveNetworkInfo(null)
    assertFalse(bridge.isNetworkAvailable())
  }
}
