/*
 * Handles the extras of an opened push notification and then closes itself. onStart shows a toast
 * made from the title and message, then routes on the "con" value to a web view, the browser,
 * Facebook, YouTube or a Play Store dialog using "url". It finishes at once unless the store
 * dialog is open. In that case the waitsForDialog flag keeps later onStart calls from handling the
 * intent again, and dismissing the dialog finishes the activity.
 */
package com.norrator.getweatherAPP;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.norrator.base.AppUtils;

import java.lang.ref.WeakReference;

public class NotificationHandler extends Activity {
    private boolean waitsForDialog;

    @Override
    protected void onStart() {
        super.onStart();
        // Back from elsewhere while the store dialog still waits: the push was handled already.
        if (waitsForDialog) return;
        handleIntent(getIntent());
        // handleIntent sets waitsForDialog only for the store case, so every other case closes the
        // activity right away.
        if (!waitsForDialog) finish();
    }

    private void handleIntent(Intent intent) {
        if(intent != null){
            Bundle bundle = intent.getExtras();
            String con, url, title, message;
            if(bundle != null){
                WeakReference<Context> contextRef = new WeakReference<Context>(getApplicationContext());
                title = bundle.getString("title");
                message = bundle.getString("message");
                con = bundle.getString("con");
                url = bundle.getString("url");
                // The toast appears only when both title and message are non-empty.
                if(title != null && title.isEmpty() == false && message != null && message.isEmpty() == false) {
                    Toast.makeText(contextRef.get(), title + "\n" + message, Toast.LENGTH_SHORT).show();
                }
                if(con != null && url != null) {
                    // "viewer" must match exactly and needs a non-empty url. The other branches
                    // match by prefix, so checking order matters: a value such as "videoviewer"
                    // falls past this branch to its own.
                    if (con.equals("viewer") && url.isEmpty() == false) {
                        AppUtils.openPage(contextRef.get(), url, viewer.class);
                    } else if (con.startsWith("browser") || con.startsWith("intent")) {
                        Uri webpage = Uri.parse(url);
                        try {
                            Intent intenturl = new Intent(Intent.ACTION_VIEW, webpage);
                            startActivity(intenturl);
                        } catch (Exception ignored) {}
                    } else if (con.startsWith("videoviewer")) {
                        AppUtils.openPage(contextRef.get(), url, viewer.class);
                    } else if (con.startsWith("home") || con.startsWith("alert")) {
                        // no action
                    } else if (con.startsWith("fbfanpage")) {
                        AppUtils.openFacebookPage(contextRef.get(), url);
                    } else if (con.startsWith("youtube")) {
                        AppUtils.openYoutubeVideo(contextRef.get(), url);
                    } else if (con.startsWith("airinfo")) {
                        // no action
                    } else if (con.startsWith("store")) {
                        waitsForDialog = true;
                        // The dialog needs the activity itself rather than the application
                        // context.
                        AppUtils.showOpenPlayStoreDialog(this, url).setOnDismissListener(dialog -> finish());
                    } else if (con.startsWith("rainhour")) {
                        // no action
                    }
                }
            }
        }
    }

}
