package eu.symevia.sds.client.util;

import android.database.DatabaseUtils;

public class DbUtils {

    /**
     * Escapes a value for a LIKE pattern with ESCAPE '\': the backslash, % and _ get a backslash.
     * The result is meant to be bound as an argument, so it is not quoted.
     */
    public static String escapeString(String value) {
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Quoted SQL literals for an IN (...) list, e.g. 'bmp','gif'.
     */
    public static String toSelectionString(String[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(DatabaseUtils.sqlEscapeString(values[i]));
        }
        return sb.toString();
    }

    /**
     * Numbers for an IN (...) list, e.g. 1,3.
     */
    public static String toSelectionString(int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
