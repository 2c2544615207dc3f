package com.norrator.getweatherAPP;

import android.Manifest;
import android.app.ApplicationPackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.Arrays;
import java.util.List;

/**
 * The package manager as a device answers it for the app's own runtime permissions: granted only when the user granted
 * them (Robolectric's answers granted for every permission the manifest asks for).
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class RuntimePermissionPackageManager extends ShadowApplicationPackageManager {
    private static final List<String> RUNTIME = Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);

    @Implementation
    @Override
    protected int checkPermission(String permName, String pkgName) {
        if (RUNTIME.contains(permName) && RuntimeEnvironment.getApplication().getPackageName().equals(pkgName)) {
            return RuntimeEnvironment.getApplication().checkSelfPermission(permName);
        }
        return super.checkPermission(permName, pkgName);
    }
}
