/*
 * Stand-in for the desugaring library's j$.util.DesugarTimeZone (Android's core library desugaring
 * rewrites java.util calls to it; it is not served as j$.* anywhere). Delegates to java.util.
 */
package j$.util;

import java.util.TimeZone;

public final class DesugarTimeZone {
    private DesugarTimeZone() {
    }

    public static TimeZone getTimeZone(String id) {
        return TimeZone.getTimeZone(id);
    }
}
