/*
 * Holds the permission name required of senders of chat message broadcasts.
 */
package zensatec.datesmart;

public final class Manifest {

    public static final class permission {

        public static final java.lang.String C2D_MESSAGE = "com.zensatec.datesmart.permission.C2D_MESSAGE";
    }
}
