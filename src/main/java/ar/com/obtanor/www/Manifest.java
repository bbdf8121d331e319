/*
 * Holds the app's custom permission names as string constants, each prefixed with the package
 * name.
 */
package ar.com.obtanor.www;

/** Declare all custom Android permissions.*/
public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="ar.com.obtanor.www.permission.C2D_MESSAGE";
        public static final java.lang.String RECEIVE_ADM_MESSAGE="ar.com.obtanor.www.permission.RECEIVE_ADM_MESSAGE";
    }
}
