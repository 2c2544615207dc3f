package com.norrator.base;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

public abstract class AppUtils {
    /**
     * Static synchronized, so calls are serialized on the class lock.
     */
    public synchronized static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A missing service or no active network both count as offline.
        return cm != null && cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnected();
    }

    public static void openFacebookPage(Context context, String pageId) {
        String url = "https://www.facebook.com/" + pageId;
        String fburl = "fb://page/" + pageId;
        String FBORCA = "fb://facewebmodal/f?href=" + url;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-activity context start the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If the app is installed, its own link form is used, chosen by installed version. Any
        // failure falls back to the web page.
        if (AppUtils.isPackageInstalled(context, "com.facebook.katana")) {
            try {
                int versionCode = context.getPackageManager().getPackageInfo("com.facebook.katana",
                        PackageManager.GET_ACTIVITIES).versionCode;
                if (versionCode >= 3002850)
                    intent.setData(Uri.parse(FBORCA));
                else
                    intent.setData(Uri.parse(fburl));
                context.startActivity(intent);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }
        } else {
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        }
    }

    public static AlertDialog showOpenPlayStoreDialog(Context context, String urlString) {
        // One listener serves both buttons and branches on which one was pressed. Both paths
        // dismiss the dialog.
        DialogInterface.OnClickListener openPlayStoreClickListener = (dialogInterface, i) -> {
            switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlString));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException anf) {
                        Toast.makeText(context, "Something wrong while try to open Play store!",
                                Toast.LENGTH_SHORT).show();
                    }

                    dialogInterface.dismiss();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialogInterface.dismiss();
                    break;
                default:
                    break;
            }
        };
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage("將開啟 Google Play");
        dialog.setPositiveButton(android.R.string.ok, openPlayStoreClickListener);
        dialog.setNegativeButton(android.R.string.cancel, openPlayStoreClickListener);
        return dialog.show();
    }

    public static void openYoutubeVideo(Context context, String videoId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Tries the app scheme first and falls back to the web URL when no app handles it. A
            // second failure is only recorded.
            intent.setData(Uri.parse("vnd.youtube://" + videoId));
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            try {
                intent.setData(Uri.parse("https://www.youtube.com/watch?v=" + videoId));
                context.startActivity(intent);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public static void logFirebaseEvent(String event, HashMap<String, String> map, Context context) {
        Logger.info("Utility", "reportFirebaseEvents.event : " + event);
        Bundle bundle = new Bundle();
        // Null values are skipped rather than stored. map itself must be non-null.
        for (String key : map.keySet()) {
            Logger.info("Utility", "key : " + key);
            Logger.info("Utility", "map.get(key) : " + map.get(key));
            if (map.get(key) != null)
                bundle.putString(key, map.get(key));
        }
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
    }

    public static void shareToLine(Context context, String message) {
        // The message is encoded into the query string.
        Uri lnurl = Uri.parse("https://line.me/R/share?text=" + Uri.encode(message));
        Intent lnintent = new Intent();
        lnintent.setAction(Intent.ACTION_VIEW);
        lnintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        lnintent.setData(lnurl);
        context.startActivity(lnintent);
    }
}
