/*
 * Connects a WebView's page events to the host activity. Console output goes to Logger, JavaScript
 * alerts become native dialogs and page titles are copied to an action bar. Custom views are shown
 * by adding them to the activity's window and switching to landscape. setActivity and setActionBar
 * must be called before the WebView raises these events, because both fields are lateinit and an
 * early callback throws UninitializedPropertyAccessException.
 */
package com.norrator.base

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.ActionBar
import com.norrator.getweatherAPP.R

class WebChromeClientBase : WebChromeClient() {
    private lateinit var activity: Activity
    private lateinit var actionBar: ActionBar
    /**
     * Holds the view added in onShowCustomView, so onHideCustomView removes that same view from
     * the window.
     */
    private var customView: View? = null

    fun setActionBar(actionBar: ActionBar) {
        this.actionBar = actionBar
    }

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        val message = consoleMessage.message()
        Logger.info("WebChromeClientBase", message)
        // Returning true marks the message as handled; only its text reaches Logger, and the
        // source and line number are dropped.
        return true
    }

    override fun onHideCustomView() {
        Logger.info("WebChromeClientBase", "onHideCustomView invoked!!")
        super.onHideCustomView()
        // Removes the stored view and forces portrait, which undoes what onShowCustomView changed.
        activity.windowManager.removeViewImmediate(customView)
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    }

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        val builder = AlertDialog.Builder(view.context)
        builder.setTitle(view.context.getString(R.string.app_name))
        builder.setMessage(message)
        // The dialog cannot be cancelled, so the script waits until OK calls result.confirm().
        builder.setPositiveButton("ok") { _: DialogInterface, _: Int ->
            result.confirm()
        }
        builder.setCancelable(false)
        builder.create()
        builder.show()
        Logger.debug("WebChromeClientBase", "onJsAlert $message")
        // Returning true tells the WebView that this client shows the alert itself.
        return true
    }

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        return true
    }

    override fun onJsPrompt(
        view: WebView,
        url: String,
        message: String,
        defaultValue: String,
        result: JsPromptResult
    ): Boolean {
        return true
    }

    override fun onReceivedTitle(view: WebView, title: String) {
        var displayTitle = title
        // An empty title leaves the action bar unchanged. For example, "Weather" (7 characters, no
        // "com") is shown as is, while "Forecast for this week" (22 characters) becomes the app
        // name.
        if (displayTitle.isNotEmpty()) {
            // Page titles that look like a host name or are too long fall back to the app name
            if (displayTitle.contains("com") || displayTitle.length > 15) {
                displayTitle = view.context.getString(R.string.app_name)
            }
            actionBar.setTitle(displayTitle)
        }
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        Logger.info("WebChromeClientBase", "onShowCustomView invoked!!")
        super.onShowCustomView(view, callback)
        // Landscape while the custom view shows; onHideCustomView restores portrait.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        activity.windowManager.addView(view, WindowManager.LayoutParams(1024))
        customView = view
    }

    companion object
}
