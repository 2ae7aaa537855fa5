/*
 * Holds the fully qualified name of the app's custom C2D_MESSAGE permission as a constant.
 */
package apptemplate.frosteye.ru.dom2_777;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "apptemplate.frosteye.ru.dom2_777.gcm.permission.C2D_MESSAGE";
    }
}
