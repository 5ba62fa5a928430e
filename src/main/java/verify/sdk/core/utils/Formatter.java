package verify.sdk.core.utils;

import java.util.Locale;

/**
 * Text formatting for the country lists.
 */
public final class Formatter {

    private Formatter() {
    }

    /**
     * The flag emoji of a two-letter ISO country code ("gb" gives the UK flag): each letter becomes
     * its regional indicator symbol. Anything else gives "".
     */
    public static String flagEmoji(String iso) {
        if (iso == null || iso.length() != 2) {
            return "";
        }
        String code = iso.toUpperCase(Locale.ROOT);
        StringBuilder flag = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            char c = code.charAt(i);
            if (c < 'A' || c > 'Z') {
                return "";
            }
            flag.appendCodePoint(0x1F1E6 + (c - 'A'));
        }
        return flag.toString();
    }
}
