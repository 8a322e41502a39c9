/*
 * Robolectric tests for MainActivity, started through the package's launch intent the way the
 * launcher starts it. JUnit makes a new instance for each test, so the field initializers give
 * every test a freshly set-up activity and new shadows. Tests call the activity's WebViewClient,
 * DownloadListener, back dispatcher and refresh listener directly. They then read what the shadows
 * recorded: loaded URLs, evaluated JavaScript, goBack and reload counts, queued download requests
 * and toasts.
 */
package com.sylavo.easyrecord

import android.app.DownloadManager
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val site = "https://www.easyrecord.se/"
    // Started as the launcher starts it: the manifest's MAIN/LAUNCHER activity
    private val launch = RuntimeEnvironment.getApplication().let {
        it.packageManager.getLaunchIntentForPackage(it.packageName)!!
    }
    /**
     * setup() takes the activity through create, start and resume, so the first page load has
     * already happened before any test runs.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    private val web = shadowOf(activity.mWebView)
    private val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))

    @Test
    fun startsOnTheSiteInTheLayoutsWebView() {
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertSame(activity.findViewById<WebView>(R.id.myWebView), activity.mWebView)
        assertSame(activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh), activity.mWebView.parent)
        with(activity.mWebView.settings) { assertTrue(javaScriptEnabled && builtInZoomControls && !displayZoomControls) }
        assertEquals(site, web.lastLoadedUrl)
    }

    @Test
    fun linksOpenInTheSameWebView() {
        // True means the client handled the URL itself, and the load goes into the same view.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(activity.mWebView, "${site}login"))
        assertEquals("${site}login", web.lastLoadedUrl)
    }

    @Test
    fun cookieBannerIsHiddenOnTheBareStartUrlOnly() {
        // Adding a query string makes the URL differ from the bare start URL, so no script runs;
        // only the exact start URL triggers the banner-hiding script.
        web.webViewClient.onPageFinished(activity.mWebView, "$site?lang=en")
        assertNull(web.lastEvaluatedJavascript)
        web.webViewClient.onPageFinished(activity.mWebView, site)
        assertTrue(web.lastEvaluatedJavascript.contains("\"cookies p-2\""))
    }

    @Test
    fun backGoesBackInHistoryThenStaysOpenOnTheFirstPage() {
        web.pushEntryToHistory(site)
        web.pushEntryToHistory("${site}login")
        // With two history entries, the first press goes back once. The second press neither goes
        // back again nor finishes the activity.
        repeat(2) { activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun pullToRefreshReloadsAndStopsTheSpinner() {
        // The flag is set first so the test can see the handler clear it. mListener is private, so
        // reflection fires it the way a pull gesture would.
        activity.swipeLayout.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(activity.swipeLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, web.reloadInvocations)
        assertFalse(activity.swipeLayout.isRefreshing)
    }

    @Test
    fun downloadIsQueuedIntoDownloadsNamedWithTheMimeExtension() {
        CookieManager.getInstance().setCookie(site, "session=1")
        // "report" gets ".csv" from text/csv. The bare site URL has no file segment and falls back
        // to "download.csv".
        web.downloadListener.onDownloadStart("${site}files/report", "agent", "", "text/csv", 0)
        web.downloadListener.onDownloadStart(site, "agent", "", "text/csv", 0)
        val request = shadowOf(downloads.getRequest(0))
        assertTrue(request.destination.path!!.endsWith("/Download/report.csv"))
        assertTrue(shadowOf(downloads.getRequest(1)).destination.path!!.endsWith("/Download/download.csv"))
        // The User-Agent comes from the callback and the Cookie comes from CookieManager for that
        // URL, in that order.
        assertEquals("[Pair{User-Agent agent}, Pair{Cookie session=1}]", request.requestHeaders.toString())
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        assertEquals("Downloading the file...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pdfOpensInTheViewerAndIsNotQueued() {
        web.downloadListener.onDownloadStart("${site}files/a.pdf", "agent", "", "application/pdf", 0)
        // The file URL is appended to the viewer URL without encoding.
        assertEquals("https://docs.google.com/gview?embedded=true&url=${site}files/a.pdf", web.lastLoadedUrl)
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun refusedDownloadShowsTheExceptionInAToast() {
        // DownloadManager.Request accepts only http and https URIs, so this one throws, and the
        // toast shows the exception.
        web.downloadListener.onDownloadStart("blob:${site}a", "agent", "", "text/plain", 0)
        assertEquals(0, downloads.requestCount)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("IllegalArgumentException"))
    }
}
