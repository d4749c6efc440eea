/*
 * Stand-in for the desugaring library's j$.util.Objects (Android's core library desugaring rewrites
 * java.util calls to it; it is not served as j$.* anywhere). Delegates to java.util.
 */
package j$.util;

public final class Objects {
    private Objects() {
    }

    public static int hash(Object... values) {
        return java.util.Objects.hash(values);
    }
}
