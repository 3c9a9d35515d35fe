/*
 * Robolectric tests drive MainActivity through the WebView it shows. Each test starts the activity
 * with start() and pulls the WebView out of the content view. It then calls the view's
 * WebViewClient and the "YTSHELL" JavaScript interface directly. Results are read back through
 * shadows: the loaded URL, intercepted responses, the last evaluated script and started intents.
 * Tests that start the activity more than once rely on files written to filesDir staying there
 * between those starts.
 */
package day.sometime.shihua

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.File
import java.lang.reflect.Proxy
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Origin the activity's bundled pages are served under; every in-app URL in these tests is built
   * from it.
   */
  private val app = "https://appassets.androidplatform.net/"

  /** Robolectric reads no enableOnBackInvokedCallback from the manifest: the flag is set as the manifest asks. */
  private fun start(): ActivityController<MainActivity> {
    // Set before setup() so the flag is already in place when the activity is created and
    // registers its back handling.
    RuntimeEnvironment.getApplication().applicationInfo.privateFlagsExt =
      ApplicationInfo.PRIVATE_FLAG_EXT_ENABLE_ON_BACK_INVOKED_CALLBACK
    return Robolectric.buildActivity(MainActivity::class.java).setup()
  }
  /**
   * Relies on the layout: the content view's first child is a ViewGroup whose first child is the
   * WebView, so a layout change breaks every test.
   */
  private fun web(a: MainActivity) =
    (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView
  private fun client(a: MainActivity) = shadowOf(web(a)).webViewClient
  private fun bridge(a: MainActivity) = shadowOf(web(a)).getJavascriptInterface("YTSHELL") as MainActivity.Bridge
  /**
   * The dynamic proxy answers only getUrl and returns null for every other method, so client code
   * calling a method with a primitive return, such as isForMainFrame, would throw
   * NullPointerException on unboxing.
   */
  private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) {
    _, m, _ -> if (m.name == "getUrl") Uri.parse(url) else null } as WebResourceRequest
  /** System back as API 33+ dispatches it: the top callback of the window. */
  private fun back(a: MainActivity) = a.window.decorView.viewRootImpl.onBackInvokedDispatcher.topCallback.onBackInvoked()
  /**
   * nextStartedActivity pops the intent, so each call consumes one start; the request the activity
   * built sits inside it as EXTRA_INTENT.
   */
  private fun chosen(a: MainActivity) = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

  @Test fun launch() {
    val a = start().get()
    val url = shadowOf(web(a)).lastLoadedUrl
    println("MainActivity loaded $url with theme ${a.themeResId}")
    assertEquals("${app}index.html", url)
    assertEquals(R.style.AppTheme, a.themeResId)
  }

  @Test fun servesBundledPages() {
    val a = start().get()
    val c = client(a)
    // Both the bare root and the poems/ directory URL must resolve to an HTML page; the title
    // tells which page was served.
    for ((url, title) in listOf(app to "静夜思", "${app}poems/" to "春晓")) {
      val r = c.shouldInterceptRequest(web(a), request(url))!!
      assertEquals("text/html", r.mimeType)
      assertTrue(r.data.readBytes().toString(Charsets.UTF_8).contains("<title>$title</title>"))
    }
    // An unknown path still gets a response object, but with null data, rather than a null return.
    assertNull(c.shouldInterceptRequest(web(a), request("${app}nothing.html"))!!.data)
  }

  @Test fun mirrorsProgressIntoTheNextStart() {
    val json = """{"last":"春晓"}"""
    // save() on one instance writes progress.json; the next start's onPageStarted injects that
    // JSON, Base64-encoded without line wraps, as the script variable b.
    bridge(start().get()).save(json)
    val next = start().get()
    assertEquals(json, File(next.filesDir, "progress.json").readText())
    client(next).onPageStarted(web(next), "${app}index.html", null)
    val seed = Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP)
    assertTrue(shadowOf(web(next)).lastEvaluatedJavascript.contains("var b='$seed';"))

    // Unparsable content must yield an empty seed, not a crash.
    File(next.filesDir, "progress.json").writeText("not json")
    val bad = start().get()
    client(bad).onPageStarted(web(bad), "${app}index.html", null)
    assertTrue(shadowOf(web(bad)).lastEvaluatedJavascript.contains("var b='';"))
  }

  @Test fun sharesText() {
    val a = start().get()
    bridge(a).share("床前明月光")
    val sent = chosen(a)
    assertEquals(Intent.ACTION_SEND, sent.action)
    assertEquals("床前明月光", sent.getStringExtra(Intent.EXTRA_TEXT))
  }

  @Test fun sharesImage() {
    val a = start().get()
    val stale = File(a.cacheDir, "share/old.png").apply { parentFile!!.mkdirs(); writeText("x") }
    // Backdates the leftover file by 700,000 ms (about 11.7 minutes) so that sharing a new image
    // deletes it.
    stale.setLastModified(System.currentTimeMillis() - 700_000)
    // Flag 0 is Base64.DEFAULT.
    assertTrue(bridge(a).shareImage(Base64.encodeToString(byteArrayOf(1, 2, 3), 0), "poem.png"))
    assertArrayEquals(byteArrayOf(1, 2, 3), File(a.cacheDir, "share/poem.png").readBytes())
    assertFalse(stale.exists())
    val uri = chosen(a).getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    assertEquals("day.sometime.shihua.files", uri.authority)
    // A file name that climbs out of the share directory is refused with false.
    assertFalse(bridge(a).shareImage("AQID", "../poem.png"))
  }

  @Test fun linkPolicy() {
    val a = start().get()
    val c = client(a)
    assertFalse(c.shouldOverrideUrlLoading(web(a), request("${app}poems/")))
    // Both the bare domain and its www host open outside the app: the URL becomes the data of a
    // started intent.
    for (url in listOf("https://homesite.example/", "https://www.homesite.example/a")) {
      assertTrue(c.shouldOverrideUrlLoading(web(a), request(url)))
      assertEquals(Uri.parse(url), shadowOf(a).nextStartedActivity.data)
    }
    // Other hosts, plain http and a look-alike domain are consumed (true) without starting
    // anything.
    for (url in listOf("https://evil.example/", "http://homesite.example/", "https://nothomesite.example/")) {
      assertTrue(c.shouldOverrideUrlLoading(web(a), request(url)))
      assertNull(shadowOf(a).nextStartedActivity)
    }
    // checkActivities(true) makes startActivity throw when nothing resolves, so the activity falls
    // back to an alert naming the host.
    shadowOf(a.application).checkActivities(true)
    assertTrue(c.shouldOverrideUrlLoading(web(a), request("https://homesite.example/")))
    assertEquals("alert('homesite.example')", shadowOf(web(a)).lastEvaluatedJavascript)
  }

  @Test fun backWalksHistoryThenFinishes() {
    val a = start().get()
    shadowOf(web(a)).pushEntryToHistory("${app}index.html")
    shadowOf(web(a)).pushEntryToHistory("${app}poems/")
    // Reporting a page with history behind it lets the activity handle back with goBack.
    client(a).doUpdateVisitedHistory(web(a), "${app}poems/", false)
    back(a)
    assertEquals(1, shadowOf(web(a)).goBackInvocations)
    assertFalse(a.isFinishing)
    client(a).doUpdateVisitedHistory(web(a), "${app}index.html", false)
    back(a) // now the system's: the page stays
    assertEquals(1, shadowOf(web(a)).goBackInvocations)
    a.onBackPressed() // below API 33
    assertTrue(a.isFinishing)
  }

  @Test fun recreationKeepsHistory() {
    val c = start()
    shadowOf(web(c.get())).pushEntryToHistory("${app}index.html")
    shadowOf(web(c.get())).pushEntryToHistory("${app}poems/")
    // After recreate(), the restored WebView reloads the last history entry, and back still steps
    // through history.
    val a = c.recreate().get()
    assertEquals("${app}poems/", shadowOf(web(a)).lastLoadedUrl)
    back(a)
    assertEquals(1, shadowOf(web(a)).goBackInvocations)
  }
}
