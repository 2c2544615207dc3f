/*
 * Records, under a lock, every script the app evaluates in a WebView, while still letting
 * Robolectric's shadow handle each call.
 */
package com.norrator.getweatherAPP;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's WebView, keeping every script the app evaluates (the shadow keeps only the last). */
@Implements(WebView.class)
public class ScriptRecordingWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Both the add and the join lock the list, so a reader never sees it mid-change.
        synchronized (scripts) {
            scripts.add(script);
        }
        // Calling through keeps the shadow's own record, which getLastEvaluatedJavascript reads.
        super.evaluateJavascript(script, callback);
    }

    public String allScripts() {
        synchronized (scripts) {
            return String.join("\n", scripts);
        }
    }
}
