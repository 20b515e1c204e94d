package stubs;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Part of the device stand-in: Robolectric's own TabActivity/TabHost shadows fake the tabs without
 * starting their activities. These shadows let the framework's tab code run, as on a device.
 * Used by the screen stand-in (Conductor) and the tests of the settings screen.
 */
public class Pestanas {

    @Implements(TabActivity.class)
    public static class TabActivityReal extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class TabHostReal extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecReal {
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class SinSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context contexto, Intent intent) {
            return false;
        }
    }
}
