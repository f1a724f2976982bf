package ru.elnovio.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Robolectric on another resource apk of aapt.sh's than test_config.properties names. */
open class ApkRunner(klass: Class<*>, private val apk: String) : RobolectricTestRunner(klass) {
  override fun getBuildSystemApiProperties() =
    loadBuildSystemApiProperties().apply { setProperty("android_resource_apk", "target/$apk") }
}

/** The app with the tests' www (src/test/assets) as its bundle. */
class WwwRunner(klass: Class<*>) : ApkRunner(klass, "www.apk")

/** The app with its own bundle (src/main/assets), for [Start]. */
class AppRunner(klass: Class<*>) : ApkRunner(klass, "app.apk")

/** Starts MainActivity as Android does: by its launcher, or by a link. */
fun launch(link: String? = null): ActivityController<MainActivity> =
  Robolectric.buildActivity(
    MainActivity::class.java,
    Intent(if (link == null) Intent.ACTION_MAIN else Intent.ACTION_VIEW, link?.let(Uri::parse)),
  ).setup()

val ActivityController<MainActivity>.webView: WebView get() = get().findViewById(R.id.webView)

/** What the WebView gets for [url] through the app's WebViewClient. */
fun fetch(web: WebView, url: String) = shadowOf(web).webViewClient.shouldInterceptRequest(web, request(url))

/** A request as WebView makes it. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
  override fun getUrl(): Uri = Uri.parse(url)
  override fun isForMainFrame() = mainFrame
  override fun isRedirect() = false
  override fun hasGesture() = false
  override fun getMethod() = "GET"
  override fun getRequestHeaders() = emptyMap<String, String>()
}
