/*
 * Base activity that obtains one device location, hands it to subclasses through onLocationReady,
 * and offers helpers that turn a location into an Address. onCreate captures the base context and,
 * if location permission is held, builds the fused client, a single-update request and a matching
 * settings request. onStart may ask for permission, and onResume checks device location settings
 * when auto-locate is on and no location is cached. Settings success leads to requestLastLocation,
 * which dispatches the last known fix or falls back to requestLocationUpdates. That method reuses
 * a fix under 30 minutes old or requests one update, guarded by a 5-second timeout that dispatches
 * null. Each dispatch runs onLocationReady on a new thread, and these steps share the static
 * lastLocation and the settingsResolved flag.
 */
package com.norrator.base;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import com.norrator.getweatherAPP.GetWeatherApplication;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ui.dialog.InfoDialogFragment;
import okhttp3.ResponseBody;
import location.LocationSnapshot;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class BaseLocationActivity extends BaseActivity {

    private static final String TAG = "LocationActivity";

    /**
     * Static, so one cached fix is shared by every instance of every subclass. onDestroy clears
     * it, onResume starts the settings check only while it is null, and requestLocationUpdates
     * reuses it while it is fresh.
     */
    protected static Location lastLocation;

    /**
     * Null until initLocationClients runs, which needs location permission. Methods that use it
     * check for null first and otherwise do nothing.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    private LocationUpdateCallback locationCallback = null;
    private SettingsClient settingsClient = null;
    private LocationSettingsRequest settingsRequest = null;
    /**
     * Set when the user cancels the settings resolution started with request code 776. After that,
     * a RESOLUTION_REQUIRED failure skips the prompt and asks for the last location directly.
     */
    private boolean settingsResolved = false;

    /**
     * Called on a new background thread for each dispatch, not on the main thread. location is
     * null when permission is denied, when the system will no longer show the permission prompt,
     * or when the update timeout fires.
     */
    abstract protected void onLocationReady(Context context, Location location);

    /**
     * One instance is registered as the complete, success and failure listener on the same
     * settings task. It holds the activity weakly, for starting the resolution dialog and showing
     * toasts.
     */
    private class SettingsResultListener implements OnSuccessListener, OnCompleteListener, OnFailureListener {
        private final WeakReference activityRef;

        SettingsResultListener(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onComplete(Task task) {
            Logger.info("SettingListener", "onComplete invoked!!");
        }

        @Override
        public void onSuccess(Object result) {
            handleSettingsSuccess((LocationSettingsResponse) result);
        }

        public void handleSettingsSuccess(LocationSettingsResponse response) {
            Logger.info("SettingListener", "onSuccess invoked!!");
            requestLastLocation();
        }

        @Override
        public void onFailure(Exception e) {
            Logger.info("SettingListener", "onFailure : " + e.getMessage());
            // Only the two status codes below are handled; any other failure ends the flow with no
            // location request and no dispatch. The cast assumes the task fails with an
            // ApiException.
            switch (((ApiException) e).getStatusCode()) {
                case CommonStatusCodes.RESOLUTION_REQUIRED:
                    if (settingsResolved)
                        requestLastLocation();
                    else {
                        // Shows the system dialog for enabling location, whose result comes back
                        // to onActivityResult with code 776. The NOservice ENTRY event is logged
                        // whether or not the dialog could be started, using the default city and
                        // district.
                        try {
                            ((ResolvableApiException) e).startResolutionForResult((Activity) activityRef.get(), 776);
                        } catch (IntentSender.SendIntentException sendError) {
                            Logger.info("SettingListener", "PendingIntent unable to execute request.");
                        }
                        HashMap<String, String> map = new HashMap<>();
                        map.put("location_status", "NOservice");
                        map.put("city", "台北市");
                        map.put("local", "中正區");
                        AppUtils.logFirebaseEvent("ENTRY", map, contextRef.get());
                    }

                    break;
                // The settings cannot be changed from here, so the user is told and the last known
                // location is tried anyway.
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    Logger.info("SettingListener", "Location settings are inadequate, and cannot be " +
                            "fixed here. Fix in Settings.");
                    runIfAlive(() -> Toast.makeText((Context) activityRef.get(), "Location settings are inadequate, and cannot be " +
                            "fixed here. Fix in Settings.", Toast.LENGTH_LONG).show() );
                    requestLastLocation();
            }
        }

    }

    /**
     * Requires the fused client and location permission, and otherwise returns silently. A failed
     * task, which logs GPSgetLastLocationFail, and a null result both fall back to
     * requestLocationUpdates. A non-null fix is dispatched as it is, whatever its age.
     */
    private void requestLastLocation() {
        Logger.info(TAG, "getLastLocation invoked!!");
        if (fusedLocationClient != null && AppUtils.hasLocationPermission(contextRef.get())) {
            fusedLocationClient.getLastLocation()
                    .addOnFailureListener(e -> {
                        AppUtils.logLocationError(contextRef.get(), "GPSgetLastLocationFail", null, null);
                        BaseLocationActivity.this.requestLocationUpdates();
                    })
                    .addOnSuccessListener(location -> {
                        Logger.info(TAG, "onSuccess.lastLocation is null ? " + (location == null));
                        if (location == null) {
                            BaseLocationActivity.this.requestLocationUpdates();
                        } else {
                            Logger.info(TAG, "lastLocation.time : " + location.getTime());
                            dispatchLocation(contextRef.get(), location);
                        }
                    });
        }
    }

    /**
     * Receives the single requested update. It holds the context weakly so the registered callback
     * does not keep it alive.
     */
    private class LocationUpdateCallback extends LocationCallback {
        private final WeakReference<Context> contextRef;

        LocationUpdateCallback(Context context) {
            contextRef = new WeakReference<>(context);
        }

        /**
         * Invoked by the timeout thread in requestLocationUpdates, not by the location service. It
         * dispatches null so the subclass can proceed without a fix, then logs
         * GPSgetRealLocationFail and an ENTRY event with getGPSFail.
         */
        void onLocationTimeout() {
            Logger.info("LocationCallback", "onLocationTimeout invoked!!");
            dispatchLocation(contextRef.get(), null);
            AppUtils.logLocationError(contextRef.get(), "GPSgetRealLocationFail", null, null);
            HashMap<String, String> map = new HashMap<>();
            map.put("location_status", "getGPSFail");
            AppUtils.logFirebaseEvent("ENTRY", map, contextRef.get());
            return;
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);
            Logger.info("LocationCallback", "locationAvailability ? " + locationAvailability.isLocationAvailable());
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // Only the newest location of the batch is passed on; with setMaxUpdates(1) a batch is
            // expected to hold one.
            Location location = locationResult.getLastLocation();
            dispatchLocation(contextRef.get(), location);
            Logger.info("LocationCallback", "locationResult.size : " + locationResult.getLocations().size());
        }
    }

    /**
     * Starts a new thread per call, so onLocationReady runs off the main thread and separate
     * dispatches have no ordering relative to each other.
     */
    private void dispatchLocation(Context context, Location location) {
        (new Thread() {
            @Override
            public void run() {
                onLocationReady(context, location);
            }
        }).start();
    }

    private void initLocationClients() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Balanced-power priority with a 600,000 ms (10-minute) interval. setMaxUpdates(1) ends
        // the request after the first fix, and the settings request is built from the same request
        // so the check matches what is asked for.
        LocationRequest.Builder builder = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 10 * 60 * 1000);
        builder.setMaxUpdates(1);
        locationRequest = builder.build();
        settingsClient = LocationServices.getSettingsClient(this);
        LocationSettingsRequest.Builder settingRequestBuilder = new LocationSettingsRequest.Builder();
        settingRequestBuilder.addLocationRequest(locationRequest);
        settingsRequest = settingRequestBuilder.build();
        // contextRef must already be set, as onCreate does before calling this. The callback keeps
        // its own weak copy.
        locationCallback = new LocationUpdateCallback(contextRef.get());
    }

    /**
     * Walks every address_component element of a geocode XML response and keeps the long_name for
     * each mapped type. A later component of a mapped type overwrites an earlier one, so
     * administrative_area_level_2 replaces level_1 when it comes after it. Without a postal code
     * the result is null, even if other parts were found. Otherwise the Address carries the
     * location's coordinates and grades 2 in getAddressLevel when area and town are both
     * non-empty.
     */
    private Address parseGoogleGeocodeXml(String response, Location location) {
        GeocodeXmlParser parser = new GeocodeXmlParser();
        Document doc = parser.parse(response);
        NodeList node = doc.getElementsByTagName("address_component");
        String postCode = null;
        String countryCode = null;
        String countryName = null;
        String area = null;
        String street = null;
        String townname = null;
        for (int i = 0; i < node.getLength(); i++) {
            Element address_item = (Element) node.item(i);
            String type = parser.getElementValue(address_item, "type");
            switch (type) {
                case "route":
                    street = parser.getElementValue(address_item, "long_name");
                    break;
                case "administrative_area_level_1":
                case "administrative_area_level_2":
                    area = parser.getElementValue(address_item, "long_name");
                    break;
                case "administrative_area_level_3":
                case "locality":
                    townname = parser.getElementValue(address_item, "long_name");
                    break;
                case "country":
                    countryName = parser.getElementValue(address_item, "long_name");
                    countryCode = parser.getElementValue(address_item, "short_name");
                    break;
                case "postal_code":
                    postCode = parser.getElementValue(address_item, "long_name");
            }
        }
        if (postCode != null) {
            Address newAddress = new Address(Locale.TAIWAN);
            newAddress.setCountryName(countryName);
            newAddress.setCountryCode(countryCode);
            newAddress.setAdminArea(area);
            newAddress.setLocality(townname);
            newAddress.setPostalCode(postCode);
            newAddress.setThoroughfare(street);
            newAddress.setLatitude(location.getLatitude());
            newAddress.setLongitude(location.getLongitude());
            return newAddress;
        } else
            return null;
    }

    /**
     * Runs only while location permission is missing. If the user was asked before and the system
     * no longer wants a rationale, further prompts will not appear, so loading starts and null is
     * dispatched. Otherwise an info dialog with id 777 is shown. Its button records that the
     * question was asked and requests coarse and fine location with code 777, which is answered in
     * onRequestPermissionsResult.
     */
    private void requestLocationPermission() {
        if (!AppUtils.hasLocationPermission(contextRef.get())) {
            SharedPreferences prefs = getSharedPreferences("perm_prefs", Context.MODE_PRIVATE);
            boolean locPermAsked = prefs.getBoolean("loc_perm_asked", false);
            if (locPermAsked && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                app.startLoading();
                dispatchLocation(contextRef.get(), null);
            } else {
                Bundle options = new Bundle();
                options.putInt("_id", 777);
                InfoDialogFragment dialog = InfoDialogFragment.newInstance(options,
                        (mDialog, which) -> {
                            prefs.edit().putBoolean("loc_perm_asked", true).apply();
                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION}, 777);
                        });
                dialog.show(getSupportFragmentManager(), "dialog_getWeather");
            }
        }
    }

    /**
     * A fix under 30 minutes old is dispatched again with a short toast instead of making a new
     * request. Otherwise, if the client and permission are available, one update is requested with
     * callbacks on the calling thread's looper. A thread then waits 5,000 ms and fires
     * onLocationTimeout if lastLocation is still not fresh.
     */
    protected void requestLocationUpdates() {
        Logger.info(TAG, "doLocationUpdate invoked!!");
        Logger.info(TAG, "doLocationUpdate.lastLocation is null ? " + (lastLocation == null));
        if (isLastLocationFresh()) {
            Logger.info(TAG, "lastLocation is not expire");
            dispatchLocation(contextRef.get(), lastLocation);
            runIfAlive(() -> Toast.makeText(contextRef.get(), " 定位資料已是最新..!",
                    Toast.LENGTH_SHORT).show() );
        } else if (fusedLocationClient != null && AppUtils.hasLocationPermission(contextRef.get())) {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            runIfAlive(() -> {
                Toast.makeText(contextRef.get(), "定位中....", Toast.LENGTH_LONG).show();
                // The timeout thread is started inside the runIfAlive block, so no timeout is
                // armed when that block does not run.
                new Thread(() -> {
                    try {
                        Thread.sleep(5000);
                        if (!isLastLocationFresh() && null != locationCallback) {
                            locationCallback.onLocationTimeout();
                        }
                    } catch (InterruptedException e) {

                    }
                }).start();
            });
        }
    }

    /**
     * True only when lastLocation exists and its time is at most 1,800,000 ms (30 minutes) before
     * now. A fix from 29 minutes ago is fresh; one from 31 minutes ago, or a null lastLocation, is
     * not.
     */
    protected final boolean isLastLocationFresh() {
        Boolean bLocationOK = false;
        if (lastLocation != null) {
            Long currentTime = System.currentTimeMillis();
            long locDuration = currentTime - lastLocation.getTime();
            if (locDuration <= 1000 * 60 * 30)
                bLocationOK = true;
            else
                Logger.info(TAG, "lastLocation is not expire");
        }
        return bLocationOK;
    }

    /**
     * Maps a postal code to an Address using the application's city entries. Codes longer than
     * three characters are cut to their first three, so "10048" is looked up as "100". The first
     * entry whose postcode equals it supplies the admin area and locality. A JSON error stops the
     * search, and no match logs a postcode_error ENTRY with the coordinates and returns null.
     * location must be non-null on both paths.
     */
    protected Address parseAddressFromPostalCode(String postCode, Location location) {
        Logger.info(TAG, "parseAddressFromPostalCodeXml(" + postCode + ") invoked!!");
        if (postCode != null && postCode.length() > 3)
            postCode = postCode.substring(0, 3);

        JSONArray cityEntries = ((GetWeatherApplication) getApplication()).getCityEntries();
        if (cityEntries != null) {
            for (int i = 0, size = cityEntries.length(); i < size; i++) {
                try {
                    JSONObject postCodes = cityEntries.getJSONObject(i);

                    if (postCodes.getString("postcode").equals(postCode)) {
                        Address address = new Address(Locale.TAIWAN);
                        // The city value must contain a comma. Without one, citys[1] throws
                        // ArrayIndexOutOfBoundsException, which the JSONException handler does not
                        // catch.
                        String[] citys = postCodes.getString("city").split(",");// adm
                        address.setAdminArea(citys[0]);
                        address.setLocality(citys[1]);// city
                        address.setPostalCode(postCode);
                        address.setLatitude(location.getLatitude());
                        address.setLongitude(location.getLongitude());
                        return address;
                    }
                } catch (JSONException e) {
                    break;
                }
            }
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("location_status", "postcode_error");
        map.put("lat", String.valueOf(location.getLatitude()));
        map.put("lon", String.valueOf(location.getLongitude()));
        map.put("city", "台北市");
        map.put("local", "中正區");
        map.put("postcode", "999");
        Logger.info(TAG, "fire firebase_entry_8");
        AppUtils.logFirebaseEvent("ENTRY", map, contextRef.get());
        return null;
    }

    /**
     * Blocking reverse geocode for at most one result, using the platform Geocoder in the Taiwan
     * locale. The address is returned whatever its grade. Grade 0 logs getAddressFail1 only when
     * auto-locate is on, grade 1 logs getCityFailWithPost1 with the matched address, and grade 2
     * logs nothing. An IOException, for example from having no network, is recorded and null is
     * returned.
     */
    protected Address geocodeAddress(Context context, Location location) {
        Geocoder geoCoder = new Geocoder(context, Locale.TAIWAN);
        Address address = null;
        try {
            List<Address> addrressMatchedList = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            address = (addrressMatchedList != null && addrressMatchedList.size() > 0) ? addrressMatchedList.get(0) : null;


            switch (AppUtils.getAddressLevel(address)) {
                case 0:
                    Logger.info(TAG, "fire firebase_error_3");
                    if (StateManager.isAutoLocate(context))
                        AppUtils.logLocationError(context, "getAddressFail1", location, null);
                    break;
                case 1:
                    if (addrressMatchedList != null && addrressMatchedList.size() != 0) {
                        Logger.info(TAG, "fire firebase_error_5");
                        AppUtils.logLocationError(context, "getCityFailWithPost1", location, addrressMatchedList.get(0));
                    }
            }
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return address;
    }

    /**
     * Non-blocking variant. This Geocoder overload taking a GeocodeListener exists only from API
     * 33, so callers need that SDK level. Results and errors go to listener, with none of the
     * logging above.
     */
    protected void geocodeAddressAsync(Context context, Location location, Geocoder.GeocodeListener listener) {
        Geocoder geoCoder = new Geocoder(context, Locale.TAIWAN);
        geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1, listener);
    }

    /**
     * Reverse geocodes through the Maps geocode XML endpoint in zh-TW, fetched synchronously via
     * RetrofitClient. A null response logs an ENTRY and a googleMapAPIfail error and returns null.
     * Otherwise the body is parsed, graded and logged much like geocodeAddress, and returned even
     * when null. Read failures and key-store or algorithm exceptions are recorded and give null.
     */
    protected Address parseAddressByGoogleMapApi(Context context, Location location) {
        Logger.info(TAG, "parseByGoogleMapApi invoked!!");
        Address address = null;
        try {
            String geoUrl = "https://maps.google.com/maps/api/geocode/xml?" + "latlng=" + location.getLatitude() +
                    "," + location.getLongitude() + "&language=zh-TW&sensor=false&key=YOUR_GOOGLE_MAPS_API_KEY";
            retrofit2.Response<ResponseBody> gResponse = RetrofitClient.getInstance().fetchSync(geoUrl);
            if (null == gResponse) {
                Logger.info(TAG, "fire firebase_entry_4");
                AppUtils.logLocationEntry(context, location, null);
                Logger.info(TAG, "fire firebase_error_7");
                AppUtils.logLocationError(context, "googleMapAPIfail", location, null);
                return null;
            }
            // try-with-resources closes the body after its single read with string().
            try (ResponseBody body = gResponse.body()) {
                if (body != null) {
                    Address areaAddress = parseGoogleGeocodeXml(body.string(), location);
                    switch (AppUtils.getAddressLevel(areaAddress)) {
                        case 0:
                            if (StateManager.isAutoLocate(contextRef.get())) {
                                Logger.info(TAG, "fire firebase_error_4");
                                AppUtils.logLocationError(contextRef.get(), "getAddressFail2", location, null);
                                Logger.info(TAG, "fire firebase_entry_4");
                                AppUtils.logLocationEntry(contextRef.get(), location, areaAddress);
                            }
                            break;
                        case 1:
                            Logger.info(TAG, "fire firebase_error_6");
                            AppUtils.logLocationError(context, "getCityFailWithPost2", location, areaAddress);
                    }
                    address = areaAddress;
                }
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return address;
    }

    /**
     * Entry point for subclasses. It does nothing until initLocationClients has run, which needs
     * permission.
     */
    protected void startLocationFlow() {
        requestLastLocation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info(TAG, "requestCode/result : " + requestCode + "/" + resultCode);
        // Only a cancelled resolution for request 776 is remembered; an accepted one leaves the
        // flag false.
        if (requestCode == 776 && resultCode == RESULT_CANCELED)
            settingsResolved = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate invoked!!");
        super.onCreate(savedInstanceState);
        // The inherited contextRef points at the base context and must be set before
        // initLocationClients captures it in the callback. Without permission the clients stay
        // null until a grant arrives in onRequestPermissionsResult.
        contextRef = new WeakReference<>(getBaseContext());
        if (AppUtils.hasLocationPermission(contextRef.get()))
            initLocationClients();
    }

    @Override
    protected void onDestroy() {
        Logger.info(TAG, "destroy.lastLocation is null ? " + (lastLocation == null));
        // Clearing the static fix here makes every later instance, of any subclass, locate again.
        lastLocation = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Logger.info(TAG, "onPause invoked!!");
        // Pending updates are removed on pause, except on first launch.
        if (!isFirstLaunch && fusedLocationClient != null)
            fusedLocationClient.removeLocationUpdates(locationCallback);
        if (app != null)
            app.stopLoading();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.info(TAG, "onRequestPermissionsResult(" + requestCode + ") invoked!!");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Runs on every permission result, not only for 778. From API 33, if notifications are not
        // granted and a rationale is due, an info dialog with id 778 requests POST_NOTIFICATIONS
        // with code 778, whose result comes back here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !AppUtils.hasNotificationPermission(contextRef.get())
                && shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            Bundle options = new Bundle();
            options.putInt("_id", 778);
            InfoDialogFragment dialog = InfoDialogFragment.newInstance(options,
                    (mDialog, which) -> requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 778));
            dialog.show(getSupportFragmentManager(), "dialog_getWeather");
        }

        if (requestCode == 777) {
            app.startLoading();
            // The request listed coarse then fine, so either grant is enough to build the clients.
            // This only builds them; it does not request a location.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)))
                initLocationClients();
            else {
                // On denial the region is replaced by a new snapshot of its own county and
                // district. Null is then dispatched so the subclass can proceed without a fix, and
                // an ENTRY with NOpermission and the default city and district is logged.
                app.setRegion(new LocationSnapshot(app.getRegion().getCounty(), app.getRegion().getDistrict()));
                dispatchLocation(contextRef.get(), null);
                HashMap<String, String> map = new HashMap<>();
                map.put("location_status", "NOpermission");
                map.put("city", "台北市");
                map.put("local", "中正區");
                AppUtils.logFirebaseEvent("ENTRY", map, contextRef.get());
            }
        }
    }

    @Override
    protected void onResume() {
        Logger.info(TAG, "onResume invoked!!");
        super.onResume();
        // The settings check starts only with auto-locate on, outside first launch, with
        // permission and built clients, and while no location is cached. SettingsResultListener
        // handles its outcome.
        if (StateManager.isAutoLocate(contextRef.get()) && !isFirstLaunch
                && AppUtils.hasLocationPermission(contextRef.get()) && settingsClient != null
                && settingsRequest != null) {
            Logger.info(TAG, "onResume.lastKnownLocation is null ? " + (lastLocation == null));
            if (null == lastLocation) {
                SettingsResultListener resultListener = new SettingsResultListener(BaseLocationActivity.this);
                Task<LocationSettingsResponse> locationSettingsResponseTask =
                        settingsClient.checkLocationSettings(settingsRequest);
                locationSettingsResponseTask.addOnCompleteListener(resultListener)
                        .addOnSuccessListener(resultListener)
                        .addOnFailureListener(resultListener);
            }
        }
    }

    @Override
    protected void onStart() {
        Logger.info(TAG, "onStart invoked!!");
        super.onStart();
        // Asks for location permission on start when auto-locate is on, this is not the first
        // launch and the app is not already loading.
        if (!isFirstLaunch && !app.isLoading() && StateManager.isAutoLocate(contextRef.get()))
            requestLocationPermission();
    }
}
