/*
 * Stand-in for androidx.percentlayout (percentlayout), which Maven Central does not serve in the androidx
 * package. Written from this app's callers only: a child's width can be set as a share of its parent's.
 */
package androidx.percentlayout.widget;

public class PercentLayoutHelper {

    /** Percent sizes of one child; a negative value means not set. */
    public static class PercentLayoutInfo {
        /** Share of the parent's width, 1.0 being all of it. */
        public float widthPercent = -1f;
    }
}
