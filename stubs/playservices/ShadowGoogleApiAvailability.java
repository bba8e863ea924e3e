// Stand-in for the Google Play services app on the device: a Robolectric shadow of
// GoogleApiAvailability.isGooglePlayServicesAvailable alone, which reads the device's package manager
// instead of checking Google's signature. The rest of GoogleApiAvailability stays real.
package playservices;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    @Implementation
    public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        // An installed but disabled Play services package still counts as available here, whereas
        // the real check answers SERVICE_DISABLED.
        try {
            PackageInfo playServices = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return playServices.getLongVersionCode() >= minApkVersion
                    ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
