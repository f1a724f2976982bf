package ru.elnovio.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (README): `mvn -B -q test -Dtest=Start [-Dlink=https://my.trainer-portal.example/…]`.
 * Launches MainActivity in its host, Robolectric, with the bundle of src/main/assets, and prints what
 * its WebView was told to show and that page as the WebView would fetch it. The test command does not
 * run it: its name is not a test's.
 */
@RunWith(AppRunner::class)
class Start {
  @Test
  fun start() {
    val activity = launch(System.getProperty("link")?.takeIf { it.isNotBlank() })
    val web = activity.webView
    val url = shadowOf(web).lastLoadedUrl
    if (url == null) {
      val page = shadowOf(web).lastLoadDataWithBaseURL
      println("The WebView shows the missing-bundle page (${page.mimeType}, base ${page.baseUrl}):")
      println(page.data.substringAfter("<body>").trim())
      return
    }
    val page = fetch(web, url)
    println("The WebView loads $url")
    println("${page?.statusCode} ${page?.mimeType} ${page?.encoding}")
    page?.data?.bufferedReader()?.lineSequence()?.take(15)?.forEach(::println)
  }
}
