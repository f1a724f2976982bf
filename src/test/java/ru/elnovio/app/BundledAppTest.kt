package ru.elnovio.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The jobs that need a bundle: the tests' www stands in for the fit_ui build. */
@RunWith(WwwRunner::class)
class BundledAppTest {
  private val shell = MainActivity.SHELL_URL

  private fun fetch(activity: MainActivity, url: String) =
    shadowOf(activity.findViewById<WebView>(R.id.webView)).webViewClient
      .shouldInterceptRequest(activity.findViewById(R.id.webView), request(url))

  private fun text(activity: MainActivity, url: String) =
    fetch(activity, url)!!.data.bufferedReader().readText()

  @Test
  fun startOpensTheShellInAFullScreenWebView() {
    val activity = launch()
    val web = activity.webView
    assertEquals(shell, shadowOf(web).lastLoadedUrl)
    assertTrue(text(activity.get(), shell).matches(Regex("<html><head><script>.*cb_apk_sw_cleared.*tests' www.*", RegexOption.DOT_MATCHES_ALL)))
    assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
    assertEquals(WebSettings.LOAD_NO_CACHE, web.settings.cacheMode)
    assertTrue(activity.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    val root = activity.get().findViewById<android.view.View>(R.id.main)
    val bars = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48)).build()
    ViewCompat.dispatchApplyWindowInsets(root, bars)
    assertEquals(listOf(1, 24, 3, 48), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
  }

  @Test
  fun deepLinksOpenTheirPathInTheShell() {
    val link = "https://my.trainer-portal.example/clients/7?tab=plan"
    assertEquals(link, shadowOf(launch(link).webView).lastLoadedUrl)
    assertEquals(shell, shadowOf(launch("https://other.example/clients/7").webView).lastLoadedUrl)
    assertEquals(shell, shadowOf(launch("ftp://my.trainer-portal.example/x").webView).lastLoadedUrl)

    val running = launch()
    running.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://my.trainer-portal.example/plan")))
    assertEquals("https://my.trainer-portal.example/plan", shadowOf(running.webView).lastLoadedUrl)
    running.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mailto:a@b.example")))
    assertEquals("https://my.trainer-portal.example/plan", shadowOf(running.webView).lastLoadedUrl)
  }

  @Test
  fun bundledFilesAreServedFromAssetsWww() {
    val activity = launch().get()
    val css = fetch(activity, "${shell}app.css")!!
    assertEquals(listOf("text/css", "UTF-8", 200), listOf(css.mimeType, css.encoding, css.statusCode))
    assertEquals("no-store, no-cache, must-revalidate, max-age=0", css.responseHeaders["Cache-Control"])
    assertEquals("no-cache", css.responseHeaders["Pragma"])
    val png = fetch(activity, "${shell}logo.png")!!
    assertEquals("image/png", png.mimeType)
    assertNull(png.encoding)
    assertEquals("application/manifest+json", fetch(activity, "${shell}manifest.json")!!.mimeType)

    assertTrue(text(activity, "${shell}app/").startsWith("<HTML><head><script>"))
    assertTrue(text(activity, "${shell}clients/7").contains("<head><script>"))
    assertEquals("text/html", fetch(activity, "${shell}clients/7")!!.mimeType)
    assertEquals(404, fetch(activity, "${shell}missing.png")!!.statusCode)
    assertNull(fetch(activity, "${shell}updates/app.apk"))
    assertNull(fetch(activity, "https://other.example/app.css"))
  }

  @Test
  fun backGoesBackInTheWebViewElseCloses() {
    val activity = launch()
    val web = shadowOf(activity.webView)
    web.setCanGoBack(true)
    activity.get().onBackPressedDispatcher.onBackPressed()
    assertEquals(1, web.goBackInvocations)
    assertFalse(activity.get().isFinishing)
    web.setCanGoBack(false)
    activity.get().onBackPressedDispatcher.onBackPressed()
    assertTrue(activity.get().isFinishing)
  }

  @Test
  fun lifecycleRestoresStateDestroysAndPurges() {
    val activity = launch()
    val first = activity.webView
    assertTrue(shadowOf(first).wasClearCacheCalled())
    shadowOf(first).pushEntryToHistory("${shell}plan")
    // Recreated as Android does it: the saved state goes through a Parcel.
    val saved = Parcel.obtain().apply { writeBundle(Bundle().also { activity.saveInstanceState(it) }) }
    activity.pause().stop().destroy()
    assertTrue(shadowOf(first).wasDestroyCalled())
    assertEquals("about:blank", shadowOf(first).lastLoadedUrl)
    saved.setDataPosition(0)
    val again = Robolectric.buildActivity(MainActivity::class.java).setup(saved.readBundle())
    val restored = shadowOf(again.webView)
    assertEquals("${shell}plan", restored.lastLoadedUrl)
    assertFalse(restored.wasClearCacheCalled())

    val pageStart = WebView(again.get()).also { restored.webViewClient.onPageStarted(it, shell, null) }
    val pageFinish = WebView(again.get()).also { restored.webViewClient.onPageFinished(it, shell) }
    for (page in listOf(pageStart, pageFinish)) {
      assertTrue(shadowOf(page).lastEvaluatedJavascript.run { contains("r.unregister()") && contains("caches.delete(k)") })
    }
  }
}
