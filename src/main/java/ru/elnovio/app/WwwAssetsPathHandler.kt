/*
 * Serves the bundled web UI from assets/www to a WebView through WebViewAssetLoader. handle strips
 * the leading slash and maps a directory to its index.html. It sends any missing path without a
 * file extension to the root index.html, so client-side routes load the app. It picks a MIME type
 * and charset for the response. Every index.html is rewritten to carry a script that removes
 * service workers and cached responses and then reloads once per session. All responses are sent
 * with no-store caching headers.
 */
package ru.elnovio.app

import android.content.Context
import android.content.res.AssetManager
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

/**
 * Раздаёт файлы из assets/www для WebViewAssetLoader; ведущий "/" в subPath отбрасывается.
 * Пути без расширения отдают index.html.
 */
internal class WwwAssetsPathHandler(context: Context) : WebViewAssetLoader.PathHandler {

    private val assetManager: AssetManager = context.applicationContext.assets
    // www UI лежит в assets/www/, а не в корне assets/.
    private val root = "www"

    /** Снимает регистрации service worker и чистит Cache Storage; если что-то было — одна перезагрузка, повтор блокируется через sessionStorage. */
    private val indexBootstrap: String = """
<script>
(function(){
  try {
    if (!('serviceWorker' in navigator) && !('caches' in window)) return;
    var KEY = 'cb_apk_sw_cleared';
    function go(needReload) {
      if (needReload && !sessionStorage.getItem(KEY)) {
        sessionStorage.setItem(KEY, '1');
        location.reload();
      }
    }
    var pending = [];
    if ('serviceWorker' in navigator) {
      pending.push(
        navigator.serviceWorker.getRegistrations().then(function(rs){
          return Promise.all(rs.map(function(r){ return r.unregister(); }))
            .then(function(){ return rs.length > 0; });
        })
      );
    }
    if ('caches' in window) {
      pending.push(
        caches.keys().then(function(keys){
          return Promise.all(keys.map(function(k){ return caches.delete(k); }))
            .then(function(){ return keys.length > 0; });
        })
      );
    }
    Promise.all(pending).then(function(flags){
      go(flags.some(Boolean));
    }).catch(function(){});
  } catch (e) {}
})();
</script>
""".trim()

    override fun handle(path: String): WebResourceResponse? {
        // For example "/app/main.js" becomes "app/main.js", which is then looked up under "www/".
        var p = path.trimStart('/')
        // An empty path or one ending in "/" such as "docs/" becomes "index.html" or
        // "docs/index.html".
        if (p.isEmpty() || p.endsWith('/')) {
            p += "index.html"
        }
        var stream: InputStream? = openAsset("$root/$p")
        if (stream == null) {
            // A missing "settings/profile" falls back to the root page, but a missing "img/a.png"
            // keeps a null stream and the method returns null.
            if (!hasFileExtension(p)) {
                stream = openAsset("$root/index.html")
                // Resetting p makes the fallback get the text/html type and the script injection
                // below.
                p = "index.html"
            }
            if (stream == null) {
                return null
            }
        }
        val mime = mimeTypeFor(p)
        // Only text-like types get UTF-8, and binary types such as images and fonts get a null
        // encoding.
        val encoding = when {
            mime.startsWith("text/") -> Charsets.UTF_8.name()
            mime.contains("javascript") -> Charsets.UTF_8.name()
            mime.contains("json") -> Charsets.UTF_8.name()
            mime.contains("svg") -> Charsets.UTF_8.name()
            else -> null
        }
        val outStream = if (p == "index.html" || p.endsWith("/index.html")) {
            // The stream cannot be null here, because both null cases returned above.
            injectBootstrap(stream!!)
        } else {
            stream
        }
        return WebResourceResponse(
            mime,
            encoding,
            200,
            "OK",
            mapOf(
                "Cache-Control" to "no-store, no-cache, must-revalidate, max-age=0",
                "Pragma" to "no-cache",
            ),
            outStream,
        )
    }

    private fun injectBootstrap(stream: InputStream): InputStream {
        // The whole page is read into memory as UTF-8, and use closes the asset stream.
        val html = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val out = if (html.contains("<head>", ignoreCase = true)) {
            // Only the first literal "<head>" is replaced, so a tag with attributes such as "<head
            // lang=ru>" does not match.
            html.replaceFirst(Regex("<head>", RegexOption.IGNORE_CASE), "<head>" + indexBootstrap)
        } else if (html.contains("<HEAD>")) {
            html.replaceFirst("<HEAD>", "<HEAD>" + indexBootstrap)
        } else {
            // With no matching head tag, the script goes before the whole document.
            indexBootstrap + html
        }
        return ByteArrayInputStream(out.toByteArray(Charsets.UTF_8))
    }

    private fun openAsset(assetPath: String): InputStream? {
        return try {
            // AssetManager.open throws IOException for a missing asset, and that becomes null so
            // handle can choose the fallback.
            assetManager.open(assetPath)
        } catch (_: IOException) {
            null
        }
    }

    private fun hasFileExtension(path: String): Boolean {
        // Only the last segment is checked, so "v1.2/app" counts as having no extension while
        // "js/app.js" does.
        val name = path.substringAfterLast('/')
        return name.contains('.')
    }

    private fun mimeTypeFor(path: String): String {
        // Lowercasing with Locale.ROOT lets names such as "LOGO.PNG" match.
        val lower = path.lowercase(Locale.ROOT)
        return when {
            lower.endsWith(".html") -> "text/html"
            lower.endsWith(".js") || lower.endsWith(".mjs") -> "application/javascript"
            lower.endsWith(".css") -> "text/css"
            // Any name ending in "manifest.json" is a web app manifest; it is matched before plain
            // JSON files.
            lower.endsWith(".webmanifest") || lower.endsWith("manifest.json") -> "application/manifest+json"
            lower.endsWith(".json") -> "application/json"
            lower.endsWith(".png") -> "image/png"
            lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image/jpeg"
            lower.endsWith(".gif") -> "image/gif"
            lower.endsWith(".svg") -> "image/svg+xml"
            lower.endsWith(".webp") -> "image/webp"
            lower.endsWith(".ico") -> "image/x-icon"
            lower.endsWith(".woff") -> "font/woff"
            lower.endsWith(".woff2") -> "font/woff2"
            lower.endsWith(".ttf") -> "font/ttf"
            lower.endsWith(".wasm") -> "application/wasm"
            // Source maps are served as JSON.
            lower.endsWith(".map") -> "application/json"
            else -> "application/octet-stream"
        }
    }
}
