package app;

import android.app.Application;
import android.content.pm.PackageManager;

/**
 * The application's base: what every screen may ask of the app itself.
 */
public abstract class BaseApplication extends Application {

    // versionName of the installed package, e.g. "3.1.00"
    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
