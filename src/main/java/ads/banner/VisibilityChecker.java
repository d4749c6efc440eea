/*
 * Decides whether an AdView could be seen right now. Three checks run in order and the first
 * failing one returns false: the view must be shown in its hierarchy, the screen must be
 * interactive, and the keyguard must not be locked.
 */
package ads.banner;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import com.google.android.gms.ads.AdView;

import kotlin.jvm.internal.Intrinsics;

public final class VisibilityChecker {
    public static final VisibilityChecker INSTANCE = new VisibilityChecker();
    private VisibilityChecker() {}

    public final boolean isAdVisible(AdView adView) {
        Intrinsics.checkNotNullParameter(adView, "adView");

        // The view and all of its ancestors must be visible.
        if (!adView.isShown()) return false;

        Context context = adView.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");

        // The device screen must be on.
        if (!isScreenInteractive(context)) return false;

        Context keyguardContext = adView.getContext();
        Intrinsics.checkNotNullExpressionValue(keyguardContext, "getContext(...)");

        // The device keyguard (lock screen) must not be active.
        if (isKeyguardLocked(keyguardContext)) return false;

        return true;
    }

    private final boolean isScreenInteractive(Context context) {
        // The string is the value of Context.POWER_SERVICE.
        Object systemService = context.getSystemService("power");
        PowerManager manager = null;
        if (systemService instanceof PowerManager) manager = (PowerManager) systemService;
        // If no PowerManager is returned, the screen counts as on, so this check alone never hides
        // the ad.
        return manager != null ? manager.isInteractive() : true;
    }

    private final boolean isKeyguardLocked(Context context) {
        // The string is the value of Context.KEYGUARD_SERVICE.
        Object systemService = context.getSystemService("keyguard");
        KeyguardManager manager = null;
        if (systemService instanceof KeyguardManager) manager = (KeyguardManager) systemService;
        // If no KeyguardManager is returned, the device counts as unlocked, so the missing service
        // never blocks visibility.
        return manager != null ? manager.isKeyguardLocked() : false;
    }
}
