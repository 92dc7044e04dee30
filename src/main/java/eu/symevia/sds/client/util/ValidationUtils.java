package eu.symevia.sds.client.util;

import java.util.Locale;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

public class ValidationUtils {

    private static final int PASSWORD_MIN_LENGTH = 8;

    private static final String FORBIDDEN_NAME_SYMBOLS = "\\<>:\"|?*/";

    private static final Pattern RESERVED_NAME = Pattern.compile("(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])");

    /**
     * Accepts only http(s)://host[:port] with no path, query or trailing slash: the value is both
     * Retrofit's base URL and the prefix of "/api/v4" and of the web UI links.
     */
    public static boolean checkIsValidServerUrl(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        return httpUrl != null
                && httpUrl.encodedPath().equals("/")
                && httpUrl.query() == null
                && httpUrl.fragment() == null
                && !url.endsWith("/")
                && url.equals(url.trim());
    }

    /**
     * Base rule: at least 8 characters. Strong rule (when the server allows no weak passwords):
     * also at least one lower-case and one upper-case letter, one digit and one other character.
     */
    public static boolean checkIsPasswordSecure(String password, boolean strong) {
        if (password == null || password.length() < PASSWORD_MIN_LENGTH) {
            return false;
        }
        if (!strong) {
            return true;
        }
        boolean lower = false, upper = false, digit = false, special = false;
        for (char c : password.toCharArray()) {
            if (Character.isLowerCase(c)) {
                lower = true;
            } else if (Character.isUpperCase(c)) {
                upper = true;
            } else if (Character.isDigit(c)) {
                digit = true;
            } else {
                special = true;
            }
        }
        return lower && upper && digit && special;
    }

    /**
     * Device names reserved on Windows (CON, PRN, AUX, NUL, COM1-9, LPT1-9), alone or before an
     * extension, in any letter case.
     */
    public static boolean checkIsNameReserved(String name) {
        int dot = name.indexOf('.');
        String baseName = dot >= 0 ? name.substring(0, dot) : name;
        return RESERVED_NAME.matcher(baseName.trim().toUpperCase(Locale.ROOT)).matches();
    }

    /**
     * True if the name holds one of \ < > : " | ? * /.
     */
    public static boolean checkHasNameForbiddenSymbol(String name) {
        for (int i = 0; i < name.length(); i++) {
            if (FORBIDDEN_NAME_SYMBOLS.indexOf(name.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }
}
