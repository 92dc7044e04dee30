/*
 * Equality test in which a null first object is never equal to anything, even null.
 */
package eu.symevia.sds.client.util;

public class ObjectUtils {

    public static boolean equals(Object obj, Object otherObj) {
        return obj != null && obj.equals(otherObj);
    }

}
