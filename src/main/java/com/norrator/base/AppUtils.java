/*
 * Static helpers that launch other apps and pages through intents, check network, package and
 * runtime-permission state, send analytics events to Firebase, throttle actions with timestamps
 * kept in SharedPreferences, grade geocoded addresses and turn coordinates into map-tile quadkeys.
 * Most methods stand alone. The location and content logging helpers all feed logFirebaseEvent,
 * the review-time getter and setter share one preferences file and key, and both permission checks
 * delegate to checkPermissions. Launchers that set FLAG_ACTIVITY_NEW_TASK can be given any
 * Context, including an application context.
 */
package com.norrator.base;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Declared abstract and holding only static members, so it acts as a namespace and cannot be
 * instantiated directly.
 */
public abstract class AppUtils {
    /**
     * Asks PackageManager for the package's info and treats NameNotFoundException as absent. The
     * method is synchronized on the class, so concurrent callers such as openFacebookPage run it
     * one at a time.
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

    /**
     * Returns true only when a ConnectivityManager exists, an active network is present and that
     * network reports connected. With no active network, for example in airplane mode, it returns
     * false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm != null && cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnected();
    }

    public static void openFacebookPage(Context context, String pageId) {
        String url = "https://www.facebook.com/" + pageId;
        String fburl = "fb://page/" + pageId;
        String FBORCA = "fb://facewebmodal/f?href=" + url;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
                // Any failure while reading the version or starting the app, such as
                // ActivityNotFoundException, is recorded and the same intent is relaunched with
                // the plain web URL.
                FirebaseCrashlytics.getInstance().recordException(e);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }
        } else {
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        }
    }

    /**
     * Shows a confirmation dialog and returns it already visible. One listener serves both buttons
     * by switching on the button id: OK opens urlString with ACTION_VIEW and shows a toast if
     * nothing handles it, and Cancel only dismisses. This intent carries no
     * FLAG_ACTIVITY_NEW_TASK, and AlertDialog needs an Activity context in any case.
     */
    public static AlertDialog showOpenPlayStoreDialog(Context context, String urlString) {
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

    /**
     * Tries the vnd.youtube app scheme first. If no activity handles it, the exception is recorded
     * and the web watch URL is tried with the same intent. A failure of that second attempt is
     * recorded and swallowed.
     */
    public static void openYoutubeVideo(Context context, String videoId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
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

    /**
     * Copies each non-null value of map into a Bundle as a string and logs the Bundle under event.
     * Entries whose value is null are dropped, and map itself must not be null. Each key and value
     * is also written to Logger.
     */
    public static void logFirebaseEvent(String event, HashMap<String, String> map, Context context) {
        Logger.info("Utility", "reportFirebaseEvents.event : " + event);
        Bundle bundle = new Bundle();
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

	/**
	 * Grades how complete an address is. It returns 2 when both admin area and locality are
	 * non-empty, 1 when they are not but a postal code is, and 0 for null or neither. For example,
	 * an admin area with an empty locality and postal code "100" grades 1. BaseLocationActivity
	 * uses the grade to choose which error to log.
	 */
	public static int getAddressLevel(Address address) {
		if (address == null) {
			return 0;
		} else if (address.getAdminArea() != null && !address.getAdminArea().isEmpty() && address.getLocality() != null && !address.getLocality().isEmpty()) {
			return 2;
		} else if (address.getPostalCode() != null && !address.getPostalCode().isEmpty()) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Rate limiter keyed by key in the "checkperiod" preferences, storing epoch seconds. The first
	 * call for a key stores now and returns true. Later calls return true, and restart the period,
	 * only when strictly more than periodSecond has passed. With periodSecond 3600 and a stored
	 * 1000, now 4600 gives false, while 4601 gives true and stores 4601.
	 */
	public static boolean checkPeriodElapsed(Context context, long periodSecond, String key)
	{
		//periodSecond in seconds
		long currentTime = System.currentTimeMillis() / 1000L;
		SharedPreferences settings = context.getSharedPreferences("checkperiod", 0);
		long lastActionTime = settings.getLong(key, 0);
		if(lastActionTime!=0) {
			if ((currentTime - lastActionTime) > periodSecond) {
				settings.edit()
						.putLong(key, currentTime)
						.apply();
				return true;
			}
			return false;
		} else {
			settings.edit()
					.putLong(key, currentTime)
					.apply();
			return true;
		}
	}

	/**
	 * Builds a javascript: URL string that calls writeweather with an HTML fragment holding a
	 * warning image and a fixed message. The fragment is wrapped in single quotes as the
	 * JavaScript argument, so it uses only double quotes inside.
	 */
	public static String getNetworkErrorScript()
	{
		String error = "";
		error+="javascript: writeweather('<div class=\"Center\"><img src=\"./images/warning.gif\"/></div>";
		error+="<ul class=\"pageitem\"><li class=\"textbox\"><span class=\"header\">無網路服務!請檢查連線,設定.</span></li></ul>";
		error+="\t</div>";
		error+="')";
		return  error;
	}

	/**
	 * Reads the same file and key that setLastReviewTime writes. It returns 0 when context is null
	 * or nothing was stored, and the units are whatever the caller stored.
	 */
	public static long getLastReviewTime(Context context) {
		long lastReviewTime = 0;
		if(context!=null){
			lastReviewTime = context.getSharedPreferences("_getweather_app_review", 0).getLong("_review_last_review_time", 0);
		}
		return lastReviewTime;
	}

	/**
	 * Converts a coordinate to a Web Mercator tile quadkey. It produces one digit from 0 to 3 per
	 * zoom level, most significant level first, so the string length equals zoom and zoom 0 yields
	 * "". For example, lat 0 and lon 0 at zoom 1 give tile (1,1) and the quadkey "3".
	 */
	public static String toTileQuadKey(double lat, double lon, int zoom) {
		//calc tileXY
		double minLon = -180d;
		double maxLon = 180d;
		// Clamping to ±85.0511 keeps sin(latRad) below 1, so the log term stays finite; at a pole
		// it would divide by zero.
		double minLat = -85.05112877980659d;
		double maxLat = 85.05112877980659d;

		lat = Math.max(minLat, Math.min(maxLat, lat));
		lon = Math.max(minLon, Math.min(maxLon, lon));
		double latRad = lat * Math.PI / 180d;

		// Tiles per axis, 2^zoom; zoom 2 gives 4. The 32-bit mask matches the bit spreading below,
		// which works on 32-bit tile coordinates.
		long dimension = (1L << zoom) & 0xffff_ffffL;
		double nx = (lon + 180d) / 360d;
		double ny = (0.5d - (Math.log((1d + Math.sin(latRad)) / (1d - Math.sin(latRad))) / (4d * Math.PI)));

		long tileX = (long) Math.floor(nx * dimension) & 0xffff_ffffL;
		long tileY = (long) Math.floor(ny * dimension) & 0xffff_ffffL;
		// An nx or ny of exactly 1, as at lon 180, would floor to dimension itself. Clamping to
		// dimension-1 keeps it on the last tile.
		long max = dimension - 1L;
		tileX = Math.min(max, tileX);
		tileY = Math.min(max, tileY);
		//calc converted tileXY to TileName /quadkey
		StringBuilder tileName = new StringBuilder();
		long cornerTileX = tileX, cornerTileY= tileY;
		long zn1= 1,zn2= 2,zn3= 4,zn4= 8,zn5= 16;
		long q0=0x5555_5555_5555_5555L,q1=0x3333_3333_3333_3333L,q2=0x0F0F_0F0F_0F0F_0F0FL,q3=0x00FF_00FF_00FF_00FFL,q4=0x0000_FFFF_0000_FFFFL;
		// spread the bits of X and Y apart, then interleave them (X on even bits, Y on odd bits)
		cornerTileX = ((cornerTileX<<zn5)|(cornerTileX))&q4;
		cornerTileY = ((cornerTileY<<zn5)|(cornerTileY))&q4;
		cornerTileX = ((cornerTileX<<zn4)|(cornerTileX))&q3;
		cornerTileY = ((cornerTileY<<zn4)|(cornerTileY))&q3;
		cornerTileX = ((cornerTileX<<zn3)|(cornerTileX))&q2;
		cornerTileY = ((cornerTileY<<zn3)|(cornerTileY))&q2;
		cornerTileX = ((cornerTileX<<zn2)|(cornerTileX))&q1;
		cornerTileY = ((cornerTileY<<zn2)|(cornerTileY))&q1;
		cornerTileX = ((cornerTileX<<zn1)|(cornerTileX))&q0;
		cornerTileY = ((cornerTileY<<zn1)|(cornerTileY))&q0;
		// Example at zoom 2: tileX 3 spreads to 0b0101 and tileY 1 spreads to 0b0001. Shifted,
		// tileY becomes 0b0010, so the combined tileNumber is 0b0111.
		long tileNumber = cornerTileX | (cornerTileY<<1);

		// Reads the interleaved number two bits at a time from the top level down, each pair being
		// the x bit plus twice the y bit. Continuing the example, 0b0111 yields 1 then 3, giving
		// "13".
		for(int k=2;k<(zoom*2)+2;k=k+2)
		{
			long binres = (tileNumber>>((zoom*2)-k))&0b11;
			tileName.append(binres);
		}
		return tileName.toString();
	}

	/**
	 * Passes onePermission false, so fine or coarse location alone counts as granted.
	 */
	static boolean hasLocationPermission(Context context) {
		return checkPermissions(context,false,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION);
	}


	/**
	 * Below API 33 notifications need no runtime permission, so this reports true. From API 33 on,
	 * POST_NOTIFICATIONS itself must be granted.
	 */
	static boolean hasNotificationPermission(Context context) {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)) {
			return checkPermissions(context,true,Manifest.permission.POST_NOTIFICATIONS);
		} else {
			return true;
		}
	}



	/**
	 * Counts how many of permissions are granted for this package. With onePermission false one
	 * grant is enough; with true all are required. An empty list returns true either way, because
	 * 0 equals the needed count. A null context, or any exception while checking, returns false.
	 */
	private static boolean checkPermissions(Context context,
											boolean onePermission, String... permissions) {
		boolean result = false;
		int permissionCount = 0;
		Reference<Context> context_ref = new WeakReference<Context>(context);
		if (context_ref.get() != null) {
			try {
				PackageManager pm = context_ref.get().getPackageManager();
				String packageName = context_ref.get().getPackageName();
				int permissionCountNeeded = permissions.length;

				for (String permission : permissions) {
					if (pm.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED) {
						permissionCount++;
					}
				}
				// when false, any granted permission passes; otherwise all must be granted
				if (!onePermission && permissionCount > 0) {
					result = true;
				} else if (permissionCount == permissionCountNeeded) {
					result = true;
				}
			}
			catch (Exception e) {}
		}
		return result;
	}



	/**
	 * Same as openPageWithScreen without the "_screen" extra.
	 */
	public static void openPage(Context ctx,String myPageUrl, Class targetClass) {
		openPageWithScreen(ctx, myPageUrl, targetClass, null);
	}

	/**
	 * Starts targetClass with the URL in the "_url" extra, and adds the "_screen" extra only when
	 * screenName is non-null. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
	 */
	public static void openPageWithScreen(Context ctx,String myPageUrl, Class targetClass, String screenName) {
		Intent myPageVWIntent = new Intent();
		myPageVWIntent.putExtra("_url",myPageUrl);
		if (screenName!=null){
			myPageVWIntent.putExtra("_screen",screenName);
		}
		myPageVWIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myPageVWIntent.setClass(ctx, targetClass);
		ctx.startActivity(myPageVWIntent);
	}

	/**
	 * Logs an ENTRY event whose location_status is always getAddressFail. Lat and lon are added
	 * only for a non-null location. City and local fall back to fixed default strings when the
	 * address lacks an admin area or locality.
	 */
	static void logLocationEntry(Context context, Location location, Address address) {
		HashMap<String, String> firebaseData = new HashMap<String, String>();
		firebaseData.put("location_status", "getAddressFail");
		if(location!=null){
			firebaseData.put("lat", String.valueOf(location.getLatitude()));
			firebaseData.put("lon", String.valueOf(location.getLongitude()));
		}

		if (address!=null && address.getAdminArea()!=null && !address.getAdminArea().isEmpty()) {
			firebaseData.put("city", address.getAdminArea());
		} else {
			firebaseData.put("city", "台北市");
		}
		if (address!=null && address.getLocality()!=null && !address.getLocality().isEmpty()) {
			firebaseData.put("local", address.getLocality());
		} else {
			firebaseData.put("local", "中正區");
		}
		logFirebaseEvent("ENTRY", firebaseData, context);
	}

	/**
	 * Logs a location error event.
	 *
	 * @param context Context
	 * @param functionName Function name
	 * @param location Location
	 * @param address Address
	 */
	static void logLocationError(Context context, String functionName, Location location, Address address) {
		HashMap<String, String> firebaseData = new HashMap<>();
		firebaseData.put("function_name", functionName);
		String post = (address != null && address.getPostalCode() != null && !address.getPostalCode().isEmpty()) ? address.getPostalCode() : "";
		// For example, a location at 25.03,121.56 with postal code "100" gives
		// "lat_25.03:lon_121.56:post_100". Without a location the message is "post_100", and a
		// missing postal code leaves the last part as "post_".
		firebaseData.put("message", (location != null) ? ("lat_" + location.getLatitude() + ":lon_" + location.getLongitude() + ":post_" + post) : ("post_" + post));
		logFirebaseEvent("ERROR_LOG", firebaseData, context);
	}

	/**
	 * Uses a fixed function_name, so every content failure is grouped under one name and told
	 * apart only by functionMessage.
	 */
	public static void logContentError(Context context, String functionMessage)
	{
		HashMap<String, String> firebaseData = new HashMap<>();
		firebaseData.put("function_name", "getStringContentFromUrl_error");
		firebaseData.put("message", functionMessage);
		logFirebaseEvent("ERROR_LOG", firebaseData, context);
	}

	/**
	 * Writes the same file and key read by getLastReviewTime and ignores a null context. apply()
	 * persists asynchronously.
	 */
	public static void setLastReviewTime(Context context, long lastReviewTime) {
		if(context!=null){
			context.getSharedPreferences("_getweather_app_review", 0).edit().putLong("_review_last_review_time", lastReviewTime).apply();
		}
	}
}
