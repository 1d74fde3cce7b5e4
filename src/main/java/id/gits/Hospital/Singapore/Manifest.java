/*
 * Holds the app's custom Maps receive permission name as a constant.
 */
package id.gits.Hospital.Singapore;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String MAPS_RECEIVE = "id.gits.Hospital.permission.MAPS_RECEIVE";
    }
}
