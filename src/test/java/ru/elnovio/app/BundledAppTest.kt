/*
 * Runs MainActivity under WwwRunner, so the tests' www serves as its bundle, and checks the jobs
 * that need a bundle: the start page and its WebView settings, deep-link routing, serving bundled
 * files, back handling and the lifecycle. Each test starts its own activity through launch and
 * reads the WebView through Robolectric's shadow, which records loaded URLs, evaluated scripts and
 * history. fetch calls the app's shouldInterceptRequest with a synthetic GET, so file serving is
 * checked without a network.
 */
package ru.elnovio.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.view.View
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

  /**
   * Reads a fetched body whole; the !! makes the test fail when the WebViewClient returns null,
   * that is, declines to serve the URL.
   */
  private fun text(web: WebView, url: String) = fetch(web, url)!!.data.bufferedReader().readText()

  @Test
  fun startOpensTheShellInAFullScreenWebView() {
    val activity = launch()
    val web = activity.webView
    assertEquals(shell, shadowOf(web).lastLoadedUrl)
    // DOT_MATCHES_ALL lets .* cross line breaks, so the shell page need only start with a script
    // and contain cb_apk_sw_cleared and the www marker, in that order.
    assertTrue(text(web, shell).matches(Regex("<html><head><script>.*cb_apk_sw_cleared.*tests' www.*", RegexOption.DOT_MATCHES_ALL)))
    assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
    assertEquals(WebSettings.LOAD_NO_CACHE, web.settings.cacheMode)
    assertTrue(activity.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    val root = activity.get().findViewById<View>(R.id.main)
    // The four sides get different values, so the padding check below also catches a side swapped
    // with another.
    val bars = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48)).build()
    ViewCompat.dispatchApplyWindowInsets(root, bars)
    assertEquals(listOf(1, 24, 3, 48), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
  }

  @Test
  fun deepLinksOpenTheirPathInTheShell() {
    val link = "https://my.trainer-portal.example/clients/7?tab=plan"
    val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
    val running = launch()
    // Resolving the VIEW intent checks that the manifest routes links to MainActivity as
    // singleTask, so a link reaches a running instance through newIntent, as the second half
    // exercises.
    val target = running.get().packageManager.resolveActivity(view, 0)!!.activityInfo
    assertEquals(MainActivity::class.java.name, target.name)
    assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode)
    // A link on the app's host loads as given, while another host, or another scheme on the same
    // host, falls back to the shell.
    assertEquals(link, shadowOf(launch(link).webView).lastLoadedUrl)
    assertEquals(shell, shadowOf(launch("https://other.example/clients/7").webView).lastLoadedUrl)
    assertEquals(shell, shadowOf(launch("ftp://my.trainer-portal.example/x").webView).lastLoadedUrl)

    // An http link on the host is loaded as https, which is why the expected URL differs from the
    // intent's.
    running.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://my.trainer-portal.example/plan")))
    assertEquals("https://my.trainer-portal.example/plan", shadowOf(running.webView).lastLoadedUrl)
    // A mailto intent leaves the page alone, so the last loaded URL is still the upgraded plan
    // link.
    running.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mailto:a@b.example")))
    assertEquals("https://my.trainer-portal.example/plan", shadowOf(running.webView).lastLoadedUrl)
  }

  @Test
  fun bundledFilesAreServedFromAssetsWww() {
    val web = launch().webView
    // Text types come back as UTF-8 with status 200, a png gets a null encoding, and every served
    // file carries headers that forbid caching.
    val css = fetch(web, "${shell}app.css")!!
    assertEquals(listOf("text/css", "UTF-8", 200), listOf(css.mimeType, css.encoding, css.statusCode))
    assertEquals("no-store, no-cache, must-revalidate, max-age=0", css.responseHeaders["Cache-Control"])
    assertEquals("no-cache", css.responseHeaders["Pragma"])
    val png = fetch(web, "${shell}logo.png")!!
    assertEquals("image/png", png.mimeType)
    assertNull(png.encoding)
    assertEquals("application/manifest+json", fetch(web, "${shell}manifest.json")!!.mimeType)

    // A directory path gets its index page; the uppercase HTML tag shows it is a different file
    // from the shell page.
    assertTrue(text(web, "${shell}app/").startsWith("<HTML><head><script>"))
    // A route such as clients/7 is answered with HTML, while a missing file such as missing.png
    // gets 404.
    val fallback = fetch(web, "${shell}clients/7")!!
    assertEquals("text/html", fallback.mimeType)
    assertTrue(fallback.data.bufferedReader().readText().contains("<head><script>"))
    assertEquals(404, fetch(web, "${shell}missing.png")!!.statusCode)
    // A null result means no interception, so WebView loads the URL itself; the updates path and
    // other hosts are never served from assets.
    assertNull(fetch(web, "${shell}updates/app.apk"))
    assertNull(fetch(web, "https://other.example/app.css"))
  }

  @Test
  fun backGoesBackInTheWebViewElseCloses() {
    val activity = launch()
    val web = shadowOf(activity.webView)
    // setCanGoBack fakes history, so both branches of the back callback can be checked without
    // loading pages.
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
    // A fresh start clears the WebView cache, and the restored activity below is expected not to.
    assertTrue(shadowOf(first).wasClearCacheCalled())
    shadowOf(first).pushEntryToHistory("${shell}plan")
    // Recreated as Android does it: the saved state goes through a Parcel.
    val saved = Parcel.obtain().apply { writeBundle(Bundle().also { activity.saveInstanceState(it) }) }
    activity.pause().stop().destroy()
    assertTrue(shadowOf(first).wasDestroyCalled())
    // On destroy the WebView is expected to load about:blank before it is destroyed.
    assertEquals("about:blank", shadowOf(first).lastLoadedUrl)
    // Rewinding the Parcel is what lets readBundle read back what writeBundle wrote; without it,
    // reading starts at the end.
    saved.setDataPosition(0)
    val again = Robolectric.buildActivity(MainActivity::class.java).setup(saved.readBundle())
    val restored = shadowOf(again.webView)
    // The restored history brings back the pushed plan page rather than the shell.
    assertEquals("${shell}plan", restored.lastLoadedUrl)
    assertFalse(restored.wasClearCacheCalled())

    // A separate WebView for each callback keeps their scripts apart, so each callback must run
    // the script on its own: unregister service workers and delete caches.
    val pageStart = WebView(again.get()).also { restored.webViewClient.onPageStarted(it, shell, null) }
    val pageFinish = WebView(again.get()).also { restored.webViewClient.onPageFinished(it, shell) }
    for (page in listOf(pageStart, pageFinish)) {
      assertTrue(shadowOf(page).lastEvaluatedJavascript.run { contains("r.unregister()") && contains("caches.delete(k)") })
    }
  }
}
