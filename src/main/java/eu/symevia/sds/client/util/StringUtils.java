package eu.symevia.sds.client.util;

import java.security.SecureRandom;

public class StringUtils {

    /**
     * Separator of join and split. Auth method keys (sql, active_directory, radius) never hold it.
     */
    private static final String SEPARATOR = ",";

    private static final String RANDOM_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Exact match of a value in an array. A null array contains nothing.
     */
    public static boolean contains(String[] array, String value) {
        if (array != null) {
            for (String item : array) {
                if (ObjectUtils.equals(item, value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Letters and digits only, so the result can go into a URL unencoded.
     */
    public static String generateRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * "true" in any letter case; null and everything else give false.
     */
    public static boolean isTrue(String value) {
        return "true".equalsIgnoreCase(value);
    }

    /**
     * Number of occurrences of a character; 0 for null.
     */
    public static int count(String value, char c) {
        int count = 0;
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                if (value.charAt(i) == c) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Joins the parts without a separator.
     */
    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Inverse of split. A null array gives null.
     */
    public static String join(String[] values) {
        if (values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * Inverse of join. Null and "" give an empty array.
     */
    public static String[] split(String value) {
        if (value == null || value.isEmpty()) {
            return new String[0];
        }
        return value.split(SEPARATOR);
    }
}
