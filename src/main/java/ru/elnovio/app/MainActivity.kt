/*
 * Hosts a packaged web app in a full-screen WebView and connects it to Android features. onCreate
 * builds a WebViewAssetLoader so requests to the shell URL's host are served from packaged assets,
 * configures the WebView clients, then either restores saved WebView state or loads a start URL
 * built from the launch intent. If the packaged index.html is missing, an inline error page is
 * shown instead, and the showingMissingBundlePage flag then steers Back, error handling and retry.
 * File chooser and permission results come back through activity result launchers, and the public
 * deliver methods push JSON results into page JavaScript.
 */
package ru.elnovio.app

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.WindowManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.webkit.WebViewAssetLoader

import com.google.firebase.messaging.FirebaseMessaging

import java.io.ByteArrayInputStream

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
  private lateinit var webView: WebView
  /**
   * Holds the WebView's pending file chooser request between onShowFileChooser and the launcher
   * result; null when nothing is pending.
   */
  private var filePathCallback: ValueCallback<Array<Uri>>? = null
  /**
   * Set only by showMissingBundlePage and cleared by loadBundledApp or when a shell host page
   * starts loading.
   */
  private var showingMissingBundlePage = false
  /**
   * Must be built before setupWebView runs, because shouldInterceptRequest reads it on every
   * request.
   */
  private lateinit var assetLoader: WebViewAssetLoader

  /**
   * Registered in a property initializer so the launcher exists before the activity starts, as the
   * result API requires.
   */
  private val fileChooserLauncher = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult(),
  ) { result ->
    val cb = filePathCallback
    // Cleared before delivery so a later chooser cannot answer the same callback twice.
    filePathCallback = null
    if (cb == null) return@registerForActivityResult
    // parseResult yields null on cancel, which still completes the WebView's request.
    cb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    setContentView(R.layout.activity_main)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // Pads the root view by the system bar insets because edge-to-edge drawing would otherwise put
    // content under the bars.
    ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
      val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      v.updatePadding(left = bars.left, top = bars.top, right = bars.right, bottom = bars.bottom)
      insets
    }

    webView = findViewById(R.id.webView)
    assetLoader = buildAssetLoader()
    setupWebView(webView)
    maybeClearWebViewCacheForAppVersion(webView)
    ensureNotificationPermission()
    refreshFcmToken()

    // Restored state brings back the WebView's history, so the start URL is loaded only on a fresh
    // launch.
    if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState)
    } else {
      if (isRuStorePayDeepLink(intent)) {
        RuStorePaySupport.proceedIntent(this, intent)
      }
      loadBundledApp(intent)
    }

    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        when {
          // On the missing-bundle page, Back closes the activity instead of returning to the
          // failed history entry.
          showingMissingBundlePage -> finish()
          // Otherwise Back walks the WebView history first and closes the activity only when the
          // history is empty.
          webView.canGoBack() -> webView.goBack()
          else -> finish()
        }
      }
    })
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent so later calls to loadBundledApp() with its default argument use
    // this newer intent.
    setIntent(intent)
    if (isRuStorePayDeepLink(intent)) {
      RuStorePaySupport.proceedIntent(this, intent)
      return
    }
    val uri = intent.data ?: return
    // Only web links reload the app; intents without data or with other schemes leave the current
    // page as is.
    if (uri.scheme != "https" && uri.scheme != "http") return
    loadBundledApp(intent)
  }

  private fun isRuStorePayDeepLink(intent: Intent): Boolean {
    return false
  }

  /**
   * Can be called from any thread; the work is posted to the UI thread because WebView calls must
   * run there.
   */
  fun deliverRuStorePurchaseResult(result: JSONObject) {
    runOnUiThread {
      // Skips delivery if onCreate has not yet assigned the WebView.
      if (!::webView.isInitialized) return@runOnUiThread
      webView.evaluateJavascript(
        "window.__onRuStorePurchaseResult && window.__onRuStorePurchaseResult($result);",
        null,
      )
    }
  }

  fun deliverRuStoreSubscriptionsResult(result: JSONObject) {
    runOnUiThread {
      if (!::webView.isInitialized) return@runOnUiThread
      webView.evaluateJavascript(
        "window.__onRuStoreSubscriptionsResult && window.__onRuStoreSubscriptionsResult($result);",
        null,
      )
    }
  }

  /**
   * Granted or denied, the token is fetched again once the permission dialog closes.
   */
  private val notificationPermissionLauncher = registerForActivityResult(
    ActivityResultContracts.RequestPermission(),
  ) {
    refreshFcmToken()
  }

  fun refreshFcmToken() {
    // The token is fetched asynchronously; failures are ignored and only a non-blank token reaches
    // FcmTokenHolder.
    FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
      if (!token.isNullOrBlank()) {
        FcmTokenHolder.setToken(token)
      }
    }
  }

  private fun ensureNotificationPermission() {
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions need no
    // request.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) ==
      android.content.pm.PackageManager.PERMISSION_GRANTED
    ) {
      return
    }
    notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
  }

  private fun setupWebView(view: WebView) {
    view.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      databaseEnabled = true
      allowFileAccess = true
      allowContentAccess = true
      cacheMode = WebSettings.LOAD_NO_CACHE
      mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
      mediaPlaybackRequiresUserGesture = false
      setSupportZoom(false)
      builtInZoomControls = false
      displayZoomControls = false
    }
    view.overScrollMode = View.OVER_SCROLL_NEVER
    view.isVerticalScrollBarEnabled = false
    view.isHorizontalScrollBarEnabled = false
    // Exposes an AndroidBridge instance to page scripts as window.Android.
    view.addJavascriptInterface(AndroidBridge(this), "Android")

    view.webViewClient = object : WebViewClient() {
      override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
      ): WebResourceResponse? {
        val url = request.url
        // Requests that the asset loader can serve are answered from packaged assets first.
        assetLoader.shouldInterceptRequest(url)?.let { return it }
        val appHost = Uri.parse(SHELL_URL).host
        // Any other request to the shell URL's host gets an empty 404 instead of going to the
        // network, except .apk paths, which return null and so are fetched normally.
        if (appHost != null && url.host == appHost) {
          val path = url.path.orEmpty()
          if (path.endsWith(".apk", ignoreCase = true)) {
            return null
          }
          return WebResourceResponse(
            "text/plain",
            "utf-8",
            404,
            "Not Found",
            emptyMap(),
            ByteArrayInputStream(ByteArray(0)),
          )
        }
        // Requests to other hosts are left to the WebView's normal network loading.
        return null
      }

      override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        url?.let {
          val host = Uri.parse(it).host ?: return
          // Subdomains of the shell host also count as the app, so the missing-bundle flag is reset
          // when one of them starts loading.
          if (isShellHost(host)) {
            showingMissingBundlePage = false
          }
          // Runs on every page start and again on finish, for any host.
          purgeServiceWorkerAndCaches(view)
        }
      }

      override fun onPageFinished(view: WebView?, url: String?) {
        purgeServiceWorkerAndCaches(view)
      }

      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url ?: return false
        // Sent by the Retry button on the missing-bundle page.
        if (uri.scheme == "elnovio" && uri.host == "retry") {
          loadBundledApp()
          return true
        }
        if (uri.scheme == "mailto") {
          try {
            startActivity(Intent(Intent.ACTION_SENDTO, uri))
          } catch (_: Exception) {
            Toast.makeText(
              this@MainActivity,
              "Нет приложения для почты",
              Toast.LENGTH_SHORT,
            ).show()
          }
          return true
        }
        // URIs without a host stay in the WebView, and so do shell hosts, including SHELL_URL's
        // own subdomain host.
        val host = uri.host ?: return false
        if (isShellHost(host)) return false
        // Other hosts open in an external app; if none can handle them, returning false lets the
        // WebView load them itself.
        return try {
          startActivity(Intent(Intent.ACTION_VIEW, uri))
          true
        } catch (_: Exception) {
          false
        }
      }

      override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
      ) {
        // Only main-frame failures count. While the missing-bundle page is shown, its own errors
        // are ignored so the page cannot replace itself in a loop.
        if (!request.isForMainFrame || showingMissingBundlePage) return
        // With the packaged app present, main-frame errors are left to the WebView's default
        // handling.
        if (hasBundledWebApp()) return
        view.stopLoading()
        // Posted so the missing-bundle page loads after stopLoading has taken effect, not during
        // the error callback.
        view.post { showMissingBundlePage(view) }
      }
    }

    view.webChromeClient = object : WebChromeClient() {
      override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams?,
      ): Boolean {
        // Any earlier pending request is answered with null before being replaced, so the WebView
        // is not left waiting on it.
        this@MainActivity.filePathCallback?.onReceiveValue(null)
        this@MainActivity.filePathCallback = filePathCallback
        val intent = try {
          // Falls back to a generic any-type openable picker when the WebView supplies no
          // parameters.
          fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
          }
        } catch (_: Exception) {
          this@MainActivity.filePathCallback = null
          Toast.makeText(
            this@MainActivity,
            "Не удалось открыть выбор файла",
            Toast.LENGTH_SHORT,
          ).show()
          // Returning false after clearing the callback tells the WebView no chooser was opened
          // and the callback will not be called.
          return false
        }
        return try {
          fileChooserLauncher.launch(intent)
          true
        } catch (_: Exception) {
          this@MainActivity.filePathCallback = null
          Toast.makeText(
            this@MainActivity,
            "Нет приложения для выбора файла",
            Toast.LENGTH_SHORT,
          ).show()
          false
        }
      }
    }

    view.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
      if (url.startsWith("blob:", ignoreCase = true) || url.startsWith("data:", ignoreCase = true)) {
        Toast.makeText(this, "Скачивание через приложение…", Toast.LENGTH_SHORT).show()
        return@setDownloadListener
      }
      try {
        // Name is derived from the URL, the Content-Disposition header and the MIME type.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
        val request = DownloadManager.Request(Uri.parse(url)).apply {
          setMimeType(mimetype)
          // Sends the WebView's user agent so the server sees the same client as the page.
          addRequestHeader("User-Agent", view.settings.userAgentString)
          setTitle(fileName)
          setDescription("Загрузка ElnoVio")
          setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
          // Saved as Downloads/ElnoVio/<guessed file name>.
          setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            "ElnoVio/$fileName",
          )
        }
        val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        dm.enqueue(request)
        Toast.makeText(this, "Скачивание: $fileName", Toast.LENGTH_SHORT).show()
      } catch (e: Exception) {
        Toast.makeText(this, "Ошибка скачивания: ${e.message}", Toast.LENGTH_LONG).show()
      }
    }
  }

  /**
   * Matches the host itself or any dotted subdomain; a host that only ends with the same letters
   * without the dot does not match.
   */
  private fun isShellHost(host: String): Boolean =
    host == SHELL_HOST || host.endsWith(".$SHELL_HOST")

  /**
   * The loader's domain is the shell URL's host, so page URLs under SHELL_URL are served from
   * local assets.
   */
  private fun buildAssetLoader(): WebViewAssetLoader {
    val host = Uri.parse(SHELL_URL).host ?: "my.trainer-portal.example"
    return WebViewAssetLoader.Builder()
      .setDomain(host)
      .addPathHandler("/", WwwAssetsPathHandler(this))
      .build()
  }

  /**
   * Probes for www/index.html in the APK assets; any failure to open it counts as absent.
   */
  private fun hasBundledWebApp(): Boolean =
    try {
      assets.open("$WWW_ASSETS/index.html").close()
      true
    } catch (_: Exception) {
      false
    }

  /**
   * Defaults to the activity's current intent, which onNewIntent keeps up to date.
   */
  private fun loadBundledApp(launchIntent: Intent? = intent) {
    if (!hasBundledWebApp()) {
      showMissingBundlePage(webView)
      return
    }
    // Cleared before loading so Back and error handling return to normal for the app.
    showingMissingBundlePage = false
    webView.loadUrl(resolveStartUrl(launchIntent))
  }

  private fun purgeServiceWorkerAndCaches(view: WebView?) {
    // The script starts asynchronous unregister and delete calls and does not wait for them;
    // errors inside it are swallowed.
    view?.evaluateJavascript(
      """
      (function(){
        try {
          if ('serviceWorker' in navigator) {
            navigator.serviceWorker.getRegistrations().then(function(rs){
              rs.forEach(function(r){ r.unregister(); });
            });
          }
          if ('caches' in window) {
            caches.keys().then(function(keys){
              keys.forEach(function(k){ caches.delete(k); });
            });
          }
        } catch (e) {}
      })();
      """.trimIndent(),
      null,
    )
  }

  /** Один раз сбрасывает кеш WebView для текущей метки версии. */
  private fun maybeClearWebViewCacheForAppVersion(view: WebView) {
    // Changing the version string causes one more full clear, disk files included, on the next
    // launch.
    val prefs = getSharedPreferences("cb_webview", MODE_PRIVATE)
    val version = "14:14"
    if (prefs.getString("cache_cleared_for", null) == version) return
    view.clearCache(true)
    prefs.edit().putString("cache_cleared_for", version).apply()
  }

  /**
   * Rebuilds a deep link on SHELL_URL's base. For example, a link to SHELL_URL's exact host with
   * path /clients/5 and query tab=plan becomes SHELL_URL without its trailing slash plus
   * /clients/5?tab=plan, and an http link is rebuilt on the https base.
   */
  private fun resolveStartUrl(launchIntent: Intent?): String {
    val uri = launchIntent?.data ?: return SHELL_URL
    val shellHost = Uri.parse(SHELL_URL).host ?: return SHELL_URL
    if (uri.scheme != "https" && uri.scheme != "http") return SHELL_URL
    // Exact match only: subdomains and the parent SHELL_HOST fall back to SHELL_URL.
    if (uri.host != shellHost) return SHELL_URL
    // A link with an empty path becomes "/", which yields SHELL_URL itself.
    val path = uri.encodedPath?.takeIf { it.isNotBlank() } ?: "/"
    val query = uri.encodedQuery
    val base = SHELL_URL.trimEnd('/')
    return if (!query.isNullOrBlank()) {
      "$base$path?$query"
    } else {
      "$base$path"
    }
  }

  fun isDeviceNetworkAvailable(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = cm.activeNetwork ?: return false
    val caps = cm.getNetworkCapabilities(network) ?: return false
    // Only checks that the active network claims internet capability, not that it has been
    // validated.
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
  }

  private fun showMissingBundlePage(view: WebView) {
    // Set before loading so onReceivedError ignores this page's own errors; its base host is not a
    // shell host, so onPageStarted leaves the flag set.
    showingMissingBundlePage = true
    val html = """
<!DOCTYPE html>
<html lang="ru">
<head>
  <meta charset="utf-8"/>
  <meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1, viewport-fit=cover"/>
  <title>ElnoVio</title>
  <style>
    * { box-sizing: border-box; }
    html, body { margin: 0; min-height: 100%; }
    body {
      min-height: 100vh;
      display: flex; flex-direction: column;
      font-family: system-ui, -apple-system, "Segoe UI", sans-serif;
      color: #1e2620;
      background: linear-gradient(180deg, #dceefb 0%, #f4f7fb 220px, #f4f7fb 100%);
    }
    .brand {
      position: relative;
      overflow: hidden;
      padding: 36px 24px 28px;
      color: #fff;
      background:
        radial-gradient(circle at 18% 12%, rgba(255,255,255,0.12), transparent 38%),
        linear-gradient(180deg, #1a5fc0 0%, #4d8fff 100%);
    }
    .brand-inner { position: relative; z-index: 1; }
    .wordmark {
      font-family: Georgia, "Times New Roman", serif;
      font-size: 1.75rem; font-weight: 700; letter-spacing: -0.02em;
    }
    .wordmark em { font-style: italic; font-weight: 700; color: rgba(255,255,255,0.95); }
    .panel {
      flex: 1; display: flex; flex-direction: column; justify-content: center;
      padding: 28px 24px 32px; max-width: 440px; width: 100%; margin: 0 auto;
    }
    .form-title {
      margin: 0 0 8px;
      font-family: Georgia, "Times New Roman", serif;
      font-size: 1.35rem; font-weight: 700;
    }
    .form-lead {
      margin: 0 0 14px; font-size: 0.95rem; line-height: 1.5; color: #6b7670;
    }
    .hint {
      margin: 0 0 18px; padding: 12px 14px; border-radius: 12px;
      background: rgba(26, 95, 192, 0.06); color: #3a4650;
      font-size: 0.88rem; line-height: 1.45;
    }
    .btn {
      display: block; width: 100%; padding: 14px 16px; border: 0; border-radius: 14px;
      background: linear-gradient(180deg, #1a5fc0 0%, #2d6fe0 100%);
      color: #fff; font-size: 1rem; font-weight: 700;
    }
    .help {
      margin-top: 22px; text-align: center; font-size: 0.88rem; color: #6b7670;
    }
    .help a { color: #2d6fe0; font-weight: 600; text-decoration: none; }
  </style>
</head>
<body>
  <section class="brand">
    <div class="brand-inner">
      <div class="wordmark">Coach<em>Book</em></div>
    </div>
  </section>
  <section class="panel">
    <h2 class="form-title">Интерфейс не собран в APK</h2>
    <p class="form-lead">В приложении нет локальной сборки UI (assets/www).</p>
    <p class="hint">Соберите fit_ui: <code>quasar build -m pwa</code>, затем пересоберите APK.</p>
    <button class="btn" type="button" onclick="location.href='elnovio://retry'">Повторить</button>
    <p class="help">Поддержка: <a href="mailto:help@trainer-portal.example">help@trainer-portal.example</a></p>
  </section>
</body>
</html>
    """.trimIndent()
    // Loaded from a string with BASE_URL as its base, so it needs no packaged assets.
    view.loadDataWithBaseURL(BASE_URL, html, "text/html", "UTF-8", null)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Saves the WebView's back/forward list for restoreState in onCreate.
    webView.saveState(outState)
  }

  override fun onDestroy() {
    // The WebView is blanked, stopped and cleared before destroy, and destroyed before the
    // superclass finishes teardown.
    webView.loadUrl("about:blank")
    webView.stopLoading()
    webView.clearHistory()
    webView.removeAllViews()
    webView.destroy()
    super.onDestroy()
  }

  companion object {
    /**
     * Base URL for the inline missing-bundle page.
     */
    const val BASE_URL = "https://app.local/"
    /**
     * Assets folder that holds the packaged web app and is checked for index.html.
     */
    const val WWW_ASSETS = "www"
    /**
     * Start URL and base for rebuilt deep links; its host is also the asset loader's domain.
     */
    const val SHELL_URL = "https://my.trainer-portal.example/"
    /**
     * Parent domain whose host and dotted subdomains are kept inside the WebView.
     */
    const val SHELL_HOST = "trainer-portal.example"
  }
}
