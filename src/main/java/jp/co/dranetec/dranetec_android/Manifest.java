/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package jp.co.dranetec.dranetec_android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.dranetec.dranetec_android.permission.C2D_MESSAGE";
    }
}
