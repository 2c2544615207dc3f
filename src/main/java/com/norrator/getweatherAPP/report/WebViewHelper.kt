/*
 * Prepares WebViews to show video. loadVideoPage loads a remote page and injects a script that
 * makes its videos fill the view and reloads stalled streams. loadYoutube puts an embed iframe
 * into an inline page through loadHtmlBody. clearWebView replaces the client and touch blocker
 * that loadVideoPage installs, which also stops its delayed reinjections. A token made on each
 * load links the script's reload counter in sessionStorage to that load.
 */
package com.norrator.getweatherAPP.report

import android.graphics.Color
import android.webkit.WebView
import android.webkit.WebViewClient

object WebViewHelper {

    fun loadVideoPage(web: WebView, url: String) {
        web.settings.javaScriptEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        // The injected script keeps its reload count in sessionStorage.
        web.settings.domStorageEnabled = true
        web.setBackgroundColor(Color.BLACK)

        // The millisecond clock makes a new token on each call, so a new loadVideoPage resets the
        // reload counter, while reloads started by the script keep counting against the same
        // token.
        val tok = System.currentTimeMillis().toString()
        val client = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // This also runs after each location.reload from the script; the new document has
                // no __twfix flag, so the fix is injected again.
                injectPlaybackFix(view, tok)
            }
        }
        web.webViewClient = client

        // Swallow all touches so the user cannot interact with the page.
        web.setOnTouchListener { _, _ -> true }
        web.loadUrl(url)
        // These are extra attempts in case the first injection ran before the page was ready.
        // Repeats within one page do nothing because of window.__twfix; after clearWebView or
        // another loadVideoPage they are skipped.
        val retry = Runnable { if (web.webViewClient === client) injectPlaybackFix(web, tok) }
        web.postDelayed(retry, 1200)
        web.postDelayed(retry, 3000)
    }

    fun clearWebView(web: WebView) {
        web.webViewClient = WebViewClient()
        web.setOnTouchListener(null)
    }

    /**
     * Makes the page's videos fill the view muted and without controls, and reloads a
     * finished or stalled stream, at most 10 times per [tok].
     */
    fun injectPlaybackFix(web: WebView, tok: String) {
        try {
            // Once a second the script restyles the error and disconnect boxes once each. It makes
            // no reload while error-container exists. Otherwise it reloads when a timed, non
            // long_term stream is within 8 seconds of streamDuration, or when the video is paused
            // past 5 seconds; for example, a stream with a duration of 60 reloads 52 seconds after
            // streamStartTime. The rl counter stops reloads at 10. If sessionStorage access
            // throws, the check is skipped and the reload goes ahead.
            web.evaluateJavascript(
                "(function(){if(window.__twfix)return;window.__twfix=1;" +
                    "function css(el,m){if(!el)return;for(var k in m)el.style.setProperty(k,m[k],'important');}" +
                    "var page={margin:'0',padding:'0',width:'100%',height:'100%',overflow:'hidden',background:'#000'};" +
                    "css(document.documentElement,page);css(document.body,page);" +
                    "css(document.getElementById('container'),{width:'100%',height:'100%'});" +
                    "function fix(v){v.setAttribute('playsinline','');v.muted=true;v.removeAttribute('controls');v.controls=false;" +
                    "css(v,{position:'fixed',top:'0',left:'0',width:'100vw',height:'100vh','object-fit':'contain',background:'#000','pointer-events':'none'});}" +
                    "document.querySelectorAll('video').forEach(fix);" +
                    "new MutationObserver(function(ms){ms.forEach(function(m){m.addedNodes.forEach(function(n){" +
                    "if(n.tagName==='VIDEO')fix(n);else if(n.querySelectorAll)n.querySelectorAll('video').forEach(fix);});});})" +
                    ".observe(document.documentElement,{childList:true,subtree:true});" +
                    "try{if(sessionStorage.tok!=='$tok'){sessionStorage.tok='$tok';sessionStorage.rl=0;}}catch(e){}" +
                    "setInterval(function(){" +
                    "var ec=document.getElementById('error-container');" +
                    "if(ec&&!ec.__f){ec.__f=1;css(ec,{width:'100%',height:'100%',border:'0'});" +
                    "css(document.getElementById('error-message'),{'font-size':'15px'});}" +
                    "document.querySelectorAll('.disconnect-container').forEach(function(dc){" +
                    "if(!dc.__f){dc.__f=1;css(dc,{width:'100%',height:'100%',border:'0'});}});" +
                    "var v=document.getElementById('video');if(!v||ec)return;" +
                    "var t0=window.streamStartTime,du=window.streamDuration,el=t0?(Date.now()-t0)/1000:0;" +
                    "var due=(t0&&du&&window.currentStreamType!=='long_term'&&el>=du-8)||(v.paused&&v.currentTime>5);" +
                    "if(!due)return;" +
                    "try{var n=+(sessionStorage.rl||0);if(n>=10)return;sessionStorage.rl=n+1;}catch(e){}" +
                    "location.reload();" +
                    "},1000);" +
                    "})()", null
            )
        } catch (e: Exception) {}
    }

    fun loadHtmlBody(web: WebView, body: String) {
        // The fixed https base URL gives the inline document an origin, and relative URLs in body
        // resolve against it.
        web.loadDataWithBaseURL(
            "https://video-host.example",
            "<html><body style=\"margin:0;background:#000;display:flex;align-items:center;justify-content:center\">$body</body></html>",
            "text/html", "utf-8", null
        )
    }

    /** Plays a YouTube url through its embed page; without a video id the page says it cannot load. */
    fun loadYoutube(web: WebView, url: String) {
        web.settings.javaScriptEnabled = true
        // 允許不需使用者手勢即可自動播放
        web.settings.mediaPlaybackRequiresUserGesture = false
        loadHtmlBody(web, buildYoutubeEmbed(url) ?: "<div style=\"color:#999;text-align:center\">影像暫時無法載入</div>")
    }

    fun buildYoutubeEmbed(url: String): String? {
        // The id is the v= query value after ? or &, at least six word characters or hyphens; for
        // example, watch?v=abc123XYZ&t=5 gives abc123XYZ, and a link without a v= parameter gives
        // null.
        val videoId = Regex("[?&]v=([\\w-]{6,})").find(url)?.groupValues?.get(1)
        return if (videoId != null) {
            """<iframe src="https://www.youtube.com/embed/$videoId?autoplay=1&mute=1&playsinline=1" style="border:0;width:100%;height:100%" allow="autoplay; encrypted-media" allowfullscreen></iframe>"""
        } else null
    }
}
