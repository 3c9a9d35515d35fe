/*
 * Hosts a WebView that serves the app's bundled assets on the asset loader's default domain, and
 * copies the page's localStorage into a JSON file in app storage. When the WebView is built,
 * pumpScript reads that file once and embeds it in a script. The script runs at document start, or
 * on page start where that is unsupported. It refills localStorage only when storage is empty,
 * then sends later changes back through Bridge.save. Back navigation follows WebView history:
 * syncBack handles it on API 33+, onBackPressed otherwise. Https links to the configured site open
 * in another app.
 */
package day.sometime.shihua

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.AtomicFile
import android.util.Base64
import android.view.WindowInsets
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import androidx.core.content.FileProvider
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.File
import java.io.FileOutputStream

import org.json.JSONObject

class MainActivity : Activity() {
  private lateinit var web: WebView
  /**
   * Written by Bridge.save and read once by pumpScript during onCreate.
   */
  private lateinit var mirror: AtomicFile

  /**
   * Registers the callback only while the WebView has history, so system back otherwise leaves the
   * activity. backHooked records the current registration so the callback is never registered or
   * unregistered twice. It runs after the first load and on every history update.
   */
  fun syncBack() {
    if (Build.VERSION.SDK_INT < 33) return
    val on = web.canGoBack()
    if (on == backHooked) return
    val callback = backCallback as OnBackInvokedCallback
    if (on) onBackInvokedDispatcher.registerOnBackInvokedCallback(
      OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback
    )
    else onBackInvokedDispatcher.unregisterOnBackInvokedCallback(callback)
    backHooked = on
  }
  private var backHooked = false
  /**
   * Null below API 33; syncBack casts it only after its own SDK check.
   */
  private val backCallback: Any? = if (Build.VERSION.SDK_INT >= 33) OnBackInvokedCallback { web.goBack() } else null

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    mirror = AtomicFile(File(filesDir, "progress.json"))
    // Clears a stray temporary file beside the mirror before anything reads it.
    File(filesDir, "progress.json.tmp").delete()

    val handler = WebViewAssetLoader.AssetsPathHandler(this)
    val loader = WebViewAssetLoader.Builder()
      .addPathHandler("/") {
        val tail = if (it.isEmpty() || it.endsWith("/")) "${it}index.html" else it
        handler.handle(tail)
      }
      .build()

    web = WebView(this).apply {
      setBackgroundColor(PAPER)
      settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        textZoom = 100
      }
      addJavascriptInterface(Bridge(), "YTSHELL")

      val pump = pumpScript()
      val documentStart = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
      if (documentStart) {
        WebViewCompat.addDocumentStartJavaScript(
          this, pump, setOf("https://$HOST")
        )
      }

      webViewClient = object : WebViewClient() {
        override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest) =
          loader.shouldInterceptRequest(r.url)

        override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
          val u = r.url
          if (u.host == HOST) return false
          // Https links to SITE or its subdomains open in another app; every other foreign URL is
          // blocked by returning true.
          if (u.scheme == "https" && (u.host == SITE || u.host?.endsWith(".$SITE") == true)) {
            try { startActivity(Intent(Intent.ACTION_VIEW, u)) }
            catch (e: ActivityNotFoundException) { v.evaluateJavascript("alert('$SITE')", null) }
          }
          return true
        }

        override fun onPageStarted(v: WebView, url: String?, icon: Bitmap?) {
          // Fallback injection, which may run after the page's own scripts have started.
          if (!documentStart) v.evaluateJavascript(pump, null)
        }

        override fun doUpdateVisitedHistory(v: WebView, url: String?, isReload: Boolean) {
          syncBack()
        }
      }

      if ((applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
        WebView.setWebContentsDebuggingEnabled(true)
      }
    }

    val root = FrameLayout(this).apply {
      setBackgroundColor(PAPER)
      addView(web)
    }
    if (Build.VERSION.SDK_INT >= 35) {
      window.isNavigationBarContrastEnforced = false
      root.setOnApplyWindowInsetsListener { v, ins ->
        val b = ins.getInsets(WindowInsets.Type.systemBars() or
          WindowInsets.Type.displayCutout())
        v.setPadding(b.left, b.top, b.right, b.bottom)
        WindowInsets.CONSUMED
      }
    }
    setContentView(root)
    // restoreState returns null when the bundle holds no usable WebView state, so a fresh start
    // and a failed restore both load the start page.
    if (state == null || web.restoreState(state) == null) {
      web.loadUrl("https://$HOST/index.html")
    }
    syncBack()
  }

  private fun pumpScript(): String {
    var seed = ""
    try {
      val bytes = mirror.readFully()
      // Only a file that parses as a JSON object is embedded. A missing file or any read or parse
      // failure leaves seed empty, so the script skips the restore.
      JSONObject(bytes.toString(Charsets.UTF_8)) // validate
      seed = Base64.encodeToString(bytes, Base64.NO_WRAP)
    } catch (e: Exception) {}
    // Wraps setItem, removeItem and clear so that each localStorage change, but not
    // sessionStorage, restarts an 800 ms timer. For example, three writes 300 ms apart produce one
    // save, 800 ms after the last write. pagehide and a hidden visibility state save at once.
    return """
(function(){
  var M=null;
  try{
    var b='$seed';
    if(b){
      var s=atob(b),u=new Uint8Array(s.length);
      for(var i=0;i<s.length;i++)u[i]=s.charCodeAt(i);
      M=JSON.parse(new TextDecoder().decode(u));
    }
  }catch(e){M=null;}
  try{
    if(M&&typeof M==='object'&&localStorage.length===0){
      for(var k in M)localStorage.setItem(k,M[k]);
    }
  }catch(e){}
  var t=null;
  function dump(){
    try{
      var o={},i,k;
      for(i=0;i<localStorage.length;i++){k=localStorage.key(i);o[k]=localStorage.getItem(k);}
      YTSHELL.save(JSON.stringify(o));
    }catch(e){}
  }
  function poke(){if(t)clearTimeout(t);t=setTimeout(dump,800);}
  try{
    var P=Storage.prototype,si=P.setItem,ri=P.removeItem,ci=P.clear;
    P.setItem=function(){si.apply(this,arguments);if(this===window.localStorage)poke();};
    P.removeItem=function(){ri.apply(this,arguments);if(this===window.localStorage)poke();};
    P.clear=function(){ci.apply(this,arguments);if(this===window.localStorage)poke();};
  }catch(e){}
  addEventListener('pagehide',dump);
  document.addEventListener('visibilitychange',function(){if(document.visibilityState==='hidden')dump();});
})();"""
  }

  inner class Bridge {
    @JavascriptInterface @Synchronized fun save(json: String) {
      var out: FileOutputStream? = null
      try {
        out = mirror.startWrite()
        out.write(json.toByteArray(Charsets.UTF_8))
        mirror.finishWrite(out)
      } catch (e: Exception) {
        out?.let { mirror.failWrite(it) }
      }
    }

    @JavascriptInterface fun share(text: String) {
      runOnUiThread {
        try {
          startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain")
              .putExtra(Intent.EXTRA_TEXT, text),
            null))
        } catch (e: Exception) {}
      }
    }

    /**
     * Deletes shared files older than 600,000 ms (ten minutes), writes the decoded image and
     * builds a content URI from the "<package>.files" authority. It returns true once the file
     * exists, before the chooser appears, and false if decoding, writing or building the URI
     * throws.
     */
    @JavascriptInterface fun shareImage(b64: String, name: String): Boolean {
      return try {
        val dir = File(cacheDir, "share")
        dir.mkdirs()
        val cut = System.currentTimeMillis() - 600_000
        dir.listFiles()?.forEach { if (it.lastModified() < cut) it.delete() }
        val f = File(dir, name)
        f.writeBytes(Base64.decode(b64, Base64.DEFAULT))
        val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.files", f)
        runOnUiThread {
          try {
            startActivity(Intent.createChooser(
              Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .apply { clipData = ClipData.newRawUri(null, uri) },
              null))
          } catch (e: Exception) {}
        }
        true
      } catch (e: Exception) {
        false
      }
    }
  }

  override fun onSaveInstanceState(out: Bundle) {
    super.onSaveInstanceState(out)
    // Stores the WebView history so that restoreState in onCreate can reuse it.
    web.saveState(out)
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    if (web.canGoBack()) web.goBack() else super.onBackPressed()
  }

  companion object {
    /**
     * Opaque ARGB colour used by both the root layout and the WebView.
     */
    private const val PAPER = 0xFFF5F0E8.toInt()
    private const val HOST = WebViewAssetLoader.DEFAULT_DOMAIN
    private const val SITE = "homesite.example"
  }
}
