/*
 * Converts between primitive and boxed id arrays, and between lists of Uri and their string forms.
 * Each converter returns null for null input and otherwise a new array or list in the same order.
 */
package eu.symevia.sds.client.util;

import android.net.Uri;

import java.util.ArrayList;

public class TypeUtils {

    public static Long[] toLongArray(long[] ids) {
        if (ids == null) {
            return null;
        }

        Long[] longObjects = new Long[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            longObjects[i] = ids[i];
        }
        return longObjects;
    }

    public static ArrayList<String> toStringArrayList(ArrayList<Uri> uris) {
        if (uris == null) {
            return null;
        }

        ArrayList<String> strings = new ArrayList<>();
        for (Uri uri : uris) {
            strings.add(uri.toString());
        }

        return strings;
    }

    public static ArrayList<Uri> toUriArrayList(ArrayList<String> strings) {
        if (strings == null) {
            return null;
        }

        ArrayList<Uri> uris = new ArrayList<>();
        for (String string : strings) {
            // Each string is parsed back into a Uri, so toUriArrayList reverses toStringArrayList.
            uris.add(Uri.parse(string));
        }

        return uris;
    }

}
