package ru.talmelia.MirageInformer;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part for the object card: Robolectric's own shadows of TabActivity, TabHost and
 * TabSpec fake the tabs and start no child activity, so these empty ones let the framework's code
 * run, as on a device. SDK 35 asks whether an intent is an SDK sandbox activity; none is. A
 * device gives an app that targets SDK 29 its GpsStatus, where Robolectric refuses it.
 */
public class HostShadows {

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    @Implements(LocationManager.class)
    public static class GpsStatusLocationManager extends ShadowLocationManager {
        @Implementation
        protected GpsStatus getGpsStatus(GpsStatus status) {
            return ReflectionHelpers.callStaticMethod(GpsStatus.class, "createEmpty");
        }
    }
}
