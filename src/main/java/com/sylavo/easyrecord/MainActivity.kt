/*
 * Wraps a website in a WebView with JavaScript and pinch zoom, keeps link clicks inside the view,
 * and hides a cookie banner once the start page loads. Back presses and swipe-to-refresh map onto
 * the WebView's history and reload. Downloads are routed by the URL's extension. PDF links are
 * reopened in the WebView through an online document viewer. Everything else is queued with the
 * system DownloadManager, using the WebView's cookies and user agent.
 */
package com.sylavo.easyrecord

import android.app.DownloadManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MainActivity : AppCompatActivity() {

    /**
     * Holds the latest download's details, set by the download listener; downloadFile resets them
     * to empty strings after a successful enqueue.
     */
    private var sUrl: String? = null
    private var sFileName: String? = null
    private var sUserAgent: String? = null

    lateinit var mWebView: WebView
    lateinit var swipeLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mWebView = findViewById(R.id.myWebView)
        swipeLayout = findViewById(R.id.swiperefresh)

        //Enabling javascript for webview
        mWebView.settings.javaScriptEnabled = true;
        mWebView.settings.builtInZoomControls = true;
        mWebView.settings.displayZoomControls = false;

        //Webview Client
        mWebView.loadUrl("https://www.easyrecord.se/")
        mWebView.webViewClient = object : WebViewClient() {
            // Loading the URL here and returning true keeps every link inside this WebView instead
            // of handing it to another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url);
                return true;
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Exact string match, so other pages or the start URL with a query string keep the
                // banner.
                if (url == "https://www.easyrecord.se/") {
                    // Hide the cookie banner on the start page
                    mWebView.evaluateJavascript(
                        """
                        const collection = document.getElementsByClassName("cookies p-2");
                        for (let i = 0; i < collection.length; i++) {
                          collection[i].style.display = 'none';
                        }
                    """.trimIndent(),
                        null
                    )
                }
            }
        }

        // Go back in the web view history on back press
        onBackPressedDispatcher.addCallback {
            // With no history the press is still consumed and does nothing, so back does not close
            // the activity.
            if (mWebView.canGoBack()) {
                mWebView.goBack()
            }
        }

        // Reloading web pages on reloading
        swipeLayout.setOnRefreshListener {
            mWebView.reload()
            // The spinner stops as soon as the reload is requested, not when the page finishes.
            swipeLayout.isRefreshing = false
        }

        //Handles downloads: PDFs open in a viewer, other files go to the DownloadManager
        mWebView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            val uri = Uri.parse(url)
            val filepath = uri.path.orEmpty()
            // Empty segments are dropped so a trailing slash still yields a name, e.g.
            // /files/report/ gives "report", and a bare host falls back to "download".
            val segments = filepath.split("/").filter { el -> el != "" }
            var sFname = segments.lastOrNull() ?: "download"


            //If filename doesn't has period sign, i.e. no extension, get extension from mimetype
            if (!sFname.contains(".")) {
                val mimeExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype)
                if (mimeExt != null) {
                    sFname += ".$mimeExt"
                }
            }

            // The PDF check uses the URL's own extension, not sFname, so a PDF whose URL lacks
            // ".pdf" goes to DownloadManager.
            val fileExt = MimeTypeMap.getFileExtensionFromUrl(uri.toString())

            //set global variables
            sFileName = sFname
            sUrl = url
            sUserAgent = userAgent

            Log.i("EasyRecord", "filename=$sFname")
            Log.i("EasyRecord", "url=$url")
            Log.i("EasyRecord", "useragent=$userAgent")
            Log.i("EasyRecord", "uri=$uri")
            Log.i("EasyRecord", "fileExt=$fileExt")

            if (fileExt == "pdf") {
                mWebView.loadUrl("https://docs.google.com/gview?embedded=true&url=$url")
            } else {

                downloadFile(sFname, url!!, userAgent!!)
            }
        }
    }

    private fun downloadFile(filename: String, url: String, userAgent: String) {
        try {
            val request = DownloadManager.Request(Uri.parse(url))
            request.addRequestHeader("User-Agent", userAgent)
            // Passes the WebView's session cookies so downloads that need the logged-in session
            // reach the server with them.
            request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Toast.makeText(this, "Downloading the file...", Toast.LENGTH_LONG).show()
            //Clear the stored download details
            sUrl = ""
            sFileName = ""
            sUserAgent = ""
        } catch (e: Exception) {
            // Any failure while building or queuing the request is shown as a toast, and the
            // stored details are left unchanged.
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show()
        }
    }


}
