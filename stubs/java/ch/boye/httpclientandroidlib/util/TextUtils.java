/*
 * Stand-in for the text helper of httpclientandroidlib, which is not served here.
 */
package ch.boye.httpclientandroidlib.util;

public class TextUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
